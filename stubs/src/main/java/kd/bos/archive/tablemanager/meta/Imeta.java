// Stand-in for the host platform's table meta: reads a table's structure from a route and writes
// the statements that build it again.
package kd.bos.archive.tablemanager.meta;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.CreateIndexSqlInfo;
import kd.bos.xdb.tablemanager.meta.PkInfo;

public interface Imeta {

    List<Column> queryColumns(DBRoute route, String table);

    String createTableSql(String table, List<Column> columns);

    PkInfo queryPkInfo(DBRoute route, String table);

    /**
     * Empty when the key has no columns; a tablespace, when given, holds the key's index.
     */
    String createPkIndexSql(String table, PkInfo pkInfo, String tablespace);

    /**
     * The source table's indexes other than the primary key's, built on the given table.
     */
    List<CreateIndexSqlInfo> createIndexSql(DBRoute route, String sourceTable, String table, PkInfo pkInfo, String tablespace);
}
