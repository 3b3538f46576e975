package kd.bos.bdsync.init.table;

import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * MySQL: copies the source DDL from SHOW CREATE TABLE under the destination name. That DDL carries
 * the keys and indexes, so createIndex adds nothing.
 */
public class MySQLTableCreater extends AbstractTableCreater {
    
    @Override
    public void createTable(Set<String> tables, DBRoute sourceRoute, DBRoute destinationRoute) {
        for (String table : tables) {
            executeSql(destinationRoute, getDialectSql(getTableStructure(table, sourceRoute)));
        }
    }
    
    @Override
    public void createIndex(Set<String> tables, DBRoute sourceRoute, DBRoute destinationRoute) {
        // The keys and indexes came with createTable.
    }
    
    /**
     * For example CREATE TABLE `t_x` (`fid` bigint(20) NOT NULL, ..., PRIMARY KEY (`fid`)) ENGINE=...
     * becomes the same statement on `table`.
     */
    private String getTableStructure(String table, DBRoute sourceRoute) {
        String likeTable = DB.getOriginalsnapTableNameIfShardingTable(table);
        return DB.query(sourceRoute, getDialectSql("SHOW CREATE TABLE `" + likeTable + '`'), null, rs -> {
            if (!rs.next()) {
                throw new KDException(BosErrorCode.bOS, "The table of \"" + table + "\" Structure is null!");
            }
            String sourceTableStructure = rs.getString(2);
            return "CREATE TABLE `" + table + "` " + sourceTableStructure.substring(sourceTableStructure.indexOf('('));
        });
    }
    
}
