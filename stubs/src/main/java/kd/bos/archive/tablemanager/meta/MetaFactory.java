// Stand-in for the host platform's table meta factory: one meta over JDBC database metadata, for
// any route.
package kd.bos.archive.tablemanager.meta;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.CreateIndexSqlInfo;
import kd.bos.xdb.tablemanager.meta.PkInfo;

public class MetaFactory {

    private static final Imeta JDBC_META = new JdbcMeta();

    public static Imeta getMeta(DBRoute route) {
        return JDBC_META;
    }

    private interface MetaWork<T> {
        T run(DatabaseMetaData meta, String catalog, String schema, String table) throws SQLException;
    }

    private static class JdbcMeta implements Imeta {

        /**
         * Runs on the metadata of a connection of the route, with the table's name in lower case.
         */
        private static <T> T read(DBRoute route, String table, MetaWork<T> work) {
            return DB.query(route, "/*dialect*/SELECT 1", null, rs -> {
                Connection connection = rs.getStatement().getConnection();
                return work.run(connection.getMetaData(), connection.getCatalog(), connection.getSchema(), table.toLowerCase(Locale.ENGLISH));
            });
        }

        @Override
        public List<Column> queryColumns(DBRoute route, String table) {
            return read(route, table, (meta, catalog, schema, name) -> {
                List<Column> columns = new ArrayList<>();
                String pattern = name.replace("_", meta.getSearchStringEscape() + "_");
                try (ResultSet rs = meta.getColumns(catalog, schema, pattern, "%")) {
                    while (rs.next()) {
                        columns.add(new Column(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"), rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"),
                                rs.getInt("DECIMAL_DIGITS"), rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls, rs.getString("COLUMN_DEF")));
                    }
                }
                return columns;
            });
        }

        @Override
        public String createTableSql(String table, List<Column> columns) {
            StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table).append(" (");
            for (Column column : columns) {
                sql.append(sql.charAt(sql.length() - 1) == '(' ? "" : ", ").append(column.getDefinition());
            }
            return sql.append(')').toString();
        }

        @Override
        public PkInfo queryPkInfo(DBRoute route, String table) {
            return read(route, table, (meta, catalog, schema, name) -> {
                String pkName = null;
                Map<Short, String> columns = new TreeMap<>();
                try (ResultSet rs = meta.getPrimaryKeys(catalog, schema, name)) {
                    while (rs.next()) {
                        pkName = rs.getString("PK_NAME");
                        columns.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
                    }
                }
                return new PkInfo(pkName, new ArrayList<>(columns.values()));
            });
        }

        @Override
        public String createPkIndexSql(String table, PkInfo pkInfo, String tablespace) {
            if (pkInfo == null || pkInfo.getColumns().isEmpty()) {
                return "";
            }
            return "ALTER TABLE " + table + " ADD CONSTRAINT pk_" + table + " PRIMARY KEY (" + String.join(",", pkInfo.getColumns()) + ")"
                    + (tablespace == null ? "" : " USING INDEX TABLESPACE " + tablespace);
        }

        @Override
        public List<CreateIndexSqlInfo> createIndexSql(DBRoute route, String sourceTable, String table, PkInfo pkInfo, String tablespace) {
            Map<String, StringBuilder> indexes = read(route, sourceTable, (meta, catalog, schema, name) -> {
                Map<String, StringBuilder> sqls = new LinkedHashMap<>();
                try (ResultSet rs = meta.getIndexInfo(catalog, schema, name, false, false)) {
                    while (rs.next()) {
                        String index = rs.getString("INDEX_NAME");
                        if (index == null || rs.getString("COLUMN_NAME") == null || pkInfo != null && index.equals(pkInfo.getName())) {
                            continue;
                        }
                        StringBuilder sql = sqls.get(index);
                        if (sql == null) {
                            sqls.put(index, new StringBuilder(rs.getBoolean("NON_UNIQUE") ? "CREATE INDEX " : "CREATE UNIQUE INDEX ")
                                    .append(index.replace(name, table)).append(" ON ").append(table).append(" (").append(rs.getString("COLUMN_NAME")));
                        } else {
                            sql.append(',').append(rs.getString("COLUMN_NAME"));
                        }
                    }
                }
                return sqls;
            });
            List<CreateIndexSqlInfo> infos = new ArrayList<>(indexes.size());
            for (StringBuilder sql : indexes.values()) {
                infos.add(new CreateIndexSqlInfo(sql.append(')').append(tablespace == null ? "" : " TABLESPACE " + tablespace).toString()));
            }
            return infos;
        }
    }
}
