/*
 * Gives a Loader for each supported source database type; PostgreSQL and MySQL differ only in the
 * SQL function that names the current schema. loadTable returns null when information_schema has
 * no such table in that schema. Otherwise it builds a Table from DB.getPrimaryKeys and from the
 * metadata of a query that returns no rows.
 */
package kd.bos.bdsync.init.table.hybrid.load;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Locale;

import kd.bos.bdsync.init.table.hybrid.Table;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;

/**
 * Loaders by source database type. The table is looked up in the route's own schema, its columns
 * come from the result set metadata of an empty query and its key from the route's primary keys.
 */
public class Loaders {
    
    private static final Loader POSTGRESQL = (routeKey, table) -> loadTable(routeKey, table, "current_schema()");
    
    private static final Loader MYSQL = (routeKey, table) -> loadTable(routeKey, table, "database()");
    
    /**
     * Any database type other than PostgreSQL or MySQL throws UnsupportedOperationException.
     */
    public static Loader get(DBType dbType) {
        switch (dbType) {
            case PostgreSQL:
                return POSTGRESQL;
            case MySQL:
                return MYSQL;
            default:
                throw new UnsupportedOperationException("unsupported db type: " + dbType);
        }
    }
    
    private static Table loadTable(String routeKey, String table, String schema) {
        DBRoute route = DBRoute.of(routeKey);
        // The lower-case name is used both for the lookup and as the Table's name.
        String name = table.toLowerCase(Locale.ENGLISH);
        // The schema function is placed in the SQL text; only the table name is passed as a
        // parameter.
        String sql = "/*dialect*/SELECT 1 FROM information_schema.tables WHERE table_schema = " + schema + " AND table_name = ?";
        // ResultSet::next is true when at least one row matched, meaning the table exists.
        if (!DB.query(route, sql, new Object[] {name}, ResultSet::next)) {
            return null;
        }
        Table tableInfo = new Table(name, DB.getPrimaryKeys(route, name));
        // WHERE 1 = 0 returns no rows but still gives full column metadata.
        return DB.query(route, "/*dialect*/SELECT * FROM " + name + " WHERE 1 = 0", null, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                // Precision becomes the size, and any nullability other than columnNoNulls,
                // including columnNullableUnknown, counts as nullable.
                tableInfo.getColumns().add(new Table.Column(meta.getColumnName(i).toLowerCase(Locale.ENGLISH), meta.getColumnType(i),
                        meta.getPrecision(i), meta.getScale(i), meta.isNullable(i) != ResultSetMetaData.columnNoNulls));
            }
            return tableInfo;
        });
    }
}
