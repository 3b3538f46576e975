/*
 * Maps a source database type to the table creater used on the native copy path, building each
 * creater once and reusing it from a concurrent map.
 */
package kd.bos.bdsync.init.table;

import java.util.Map;

import kd.bos.db.DBType;

import org.ehcache.impl.internal.concurrent.ConcurrentHashMap;

public class TableCreaterFactory {
    
    private static Map<DBType, AbstractTableCreater> creaters = new ConcurrentHashMap<>();
    
    public static AbstractTableCreater get(final DBType sourceDbtype) {
        // computeIfAbsent builds the creater on the first request for a type and returns the
        // cached one afterwards; for an unsupported type the UnsupportedOperationException
        // propagates and nothing is stored, so every later call throws again.
        return creaters.computeIfAbsent(sourceDbtype, key -> {
            AbstractTableCreater creater;
            switch (sourceDbtype) {
                case MySQL:
                    creater = new MySQLTableCreater();
                    break;
                case Oracle:
                    creater = new OracleTableCreater();
                    break;
                case PostgreSQL:
                    creater = new PostgreSQLTableCreater();
                    break;
                // These types share DefaultTableCreater and its generic metadata-driven DDL.
                case HANA:
                case SQLServer:
                case Vastbase:
                case KingBase:
                case DM:
                case TiDB:
                case TDSQL:
                case OceanBase_Oracle:
                case GaussDB:
                case Gauss200:
                case GS:
                case GS100:
                case Gbase:
                case YasDB:
                    creater = new DefaultTableCreater();
                    break;
                default:
                    throw new UnsupportedOperationException("upsupport db type: " + sourceDbtype);
            }
            return creater;
        });
    }
}
