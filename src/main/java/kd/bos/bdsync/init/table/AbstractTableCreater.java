/*
 * Generates and runs DDL that copies a table's shape from a source route to a destination route,
 * using the source's Imeta metadata. For sharded tables, columns, primary key and indexes are read
 * from the original snapshot table, while the DDL uses the requested name. Every statement goes
 * through executeSql, and callers run dropTable, createTable, then createIndex.
 */
package kd.bos.bdsync.init.table;

import java.util.List;
import java.util.Set;

import kd.bos.archive.tablemanager.meta.Imeta;
import kd.bos.archive.tablemanager.meta.MetaFactory;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.datasync.DtsExcludeSyncContext;
import kd.bos.util.StringUtils;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.CreateIndexSqlInfo;
import kd.bos.xdb.tablemanager.meta.PkInfo;

public class AbstractTableCreater {
    
    public void createTable(Set<String> tables, DBRoute sourceRoute, DBRoute destinationRoute) {
        Imeta meta = MetaFactory.getMeta(sourceRoute);
        for (String table : tables) {
            String likeTable = DB.getOriginalsnapTableNameIfShardingTable(table);
            List<Column> columnlist = meta.queryColumns(sourceRoute, likeTable);
            String sql = meta.createTableSql(table, columnlist);
            executeSql(destinationRoute, getDialectSql(sql));
        }
    }
    
    public void createIndex(Set<String> tables, DBRoute sourceRoute, DBRoute destinationRoute) {
        Imeta meta = MetaFactory.getMeta(sourceRoute);
        for (String table : tables) {
            String likeTable = DB.getOriginalsnapTableNameIfShardingTable(table);
            PkInfo pkInfo = meta.queryPkInfo(sourceRoute, likeTable);
            // An empty result issues no primary-key DDL; the same pkInfo is then handed to
            // createIndexSql for the other indexes.
            String createPKSql = meta.createPkIndexSql(table, pkInfo, null);
            if (StringUtils.isNotEmpty(createPKSql)) {
                executeSql(destinationRoute, getDialectSql(createPKSql));
            }

            List<CreateIndexSqlInfo> createIndexInfos = meta.createIndexSql(sourceRoute, likeTable, table, pkInfo, null);
            for (CreateIndexSqlInfo createIndexInfo : createIndexInfos) {
                String indexSql = createIndexInfo.getCreateIndexSql();
                executeSql(destinationRoute, getDialectSql(indexSql));
            }
        }
    }
    
    public void dropTable(Set<String> tables, DBRoute sourceRoute, DBRoute destinationRoute) {
        tables.forEach(tableName -> {
            // Names are uppercased before being matched against KSQL_TABNAME, and the drop is
            // guarded by IF EXISTS, so a table that is not there is skipped.
            tableName = tableName.toUpperCase();
            StringBuilder dropSql = new StringBuilder();
            dropSql.append("IF EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '").append(tableName).append("')\n");
            dropSql.append("DROP TABLE \"").append(tableName).append('"');
            executeSql(destinationRoute, dropSql.toString());
        });
    }
    
    protected void executeSql(DBRoute destinationRoute, String sql) {
        // Each statement runs in its own requiresNew transaction handle inside a
        // DtsExcludeSyncContext, both closed when the statement returns.
        try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create()) {
            try (TXHandle txHandle = TX.requiresNew("BusinessDbTableCreater")) {
                DB.execute(destinationRoute, sql);
            }
        }
    }
    
    protected String getDialectSql(String sql) {
        return "/*dialect*/" + sql;
    }
}
