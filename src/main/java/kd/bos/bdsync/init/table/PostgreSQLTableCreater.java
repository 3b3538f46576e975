/*
 * Recreates PostgreSQL tables on a destination route from the source's system catalogs.
 * createTable builds each CREATE TABLE from pg_attribute and pg_attrdef, with columns, types,
 * defaults and NOT NULL but no keys. createIndex then runs on those tables, adding the primary key
 * from DB.getPrimaryKeys and each other pg_indexes definition, rewritten to name the destination
 * table. Both read the source under the name DB.getOriginalsnapTableNameIfShardingTable returns,
 * while the statements use the destination name.
 */
package kd.bos.bdsync.init.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * PostgreSQL: builds the table from the source catalog's columns, types, nullability and defaults,
 * then adds the primary key and the source's other indexes.
 */
public class PostgreSQLTableCreater extends AbstractTableCreater {
    
    @Override
    public void createTable(Set<String> tables, DBRoute sourceRoute, DBRoute destinationRoute) {
        for (String table : tables) {
            executeSql(destinationRoute, getDialectSql(getTableStructure(table, sourceRoute)));
        }
    }
    
    @Override
    public void createIndex(Set<String> tables, DBRoute sourceRoute, DBRoute destinationRoute) {
        for (String table : tables) {
            // Lower-cased because pg_indexes.tablename is compared exactly and unquoted names are
            // stored in lower case.
            String likeTable = DB.getOriginalsnapTableNameIfShardingTable(table).toLowerCase(Locale.ENGLISH);
            List<String> pkFields = DB.getPrimaryKeys(sourceRoute, likeTable);
            if (!pkFields.isEmpty()) {
                // For example, keys [fid, fentryid] give ALTER TABLE t_x ADD PRIMARY KEY
                // (fid,fentryid); a table without keys gets no statement.
                executeSql(destinationRoute, getDialectSql("ALTER TABLE " + table + " ADD PRIMARY KEY (" + String.join(",", pkFields) + ')'));
            }
            for (String indexStructure : getIndexStructures(table, likeTable, sourceRoute)) {
                executeSql(destinationRoute, getDialectSql(indexStructure));
            }
        }
    }
    
    /**
     * For example CREATE TABLE t_x ("fid" bigint NOT NULL, "fname" character varying(50) DEFAULT
     * 'x'::character varying NOT NULL).
     */
    private String getTableStructure(String table, DBRoute sourceRoute) {
        // Left as given, because to_regclass folds an unquoted name to lower case itself.
        String likeTable = DB.getOriginalsnapTableNameIfShardingTable(table);
        // attnum > 0 leaves out system columns, NOT attisdropped leaves out dropped ones, ORDER BY
        // attnum keeps the source column order, and the LEFT JOIN keeps columns that have no
        // default, whose expression is null.
        String sql = "SELECT a.attname, format_type(a.atttypid, a.atttypmod), a.attnotnull, pg_get_expr(d.adbin, d.adrelid) FROM pg_attribute a"
                + " LEFT JOIN pg_attrdef d ON d.adrelid = a.attrelid AND d.adnum = a.attnum"
                + " WHERE a.attrelid = to_regclass(?) AND a.attnum > 0 AND NOT a.attisdropped ORDER BY a.attnum";
        return DB.query(sourceRoute, getDialectSql(sql), new Object[] {likeTable}, rs -> {
            StringBuilder tableStructure = new StringBuilder();
            while (rs.next()) {
                // The first row opens the statement and each later row starts with a comma
                // separator, so no trailing comma is left.
                tableStructure.append(tableStructure.length() == 0 ? "CREATE TABLE " + table + " (\n" : ",\n");
                // The column name is quoted to keep its exact case; format_type includes the
                // modifier, as in character varying(50).
                tableStructure.append('"').append(rs.getString(1)).append("\" ").append(rs.getString(2));
                if (rs.getString(4) != null) {
                    tableStructure.append(" DEFAULT ").append(rs.getString(4));
                }
                if (rs.getBoolean(3)) {
                    tableStructure.append(" NOT NULL");
                }
            }
            // No rows means to_regclass found no table, so creation stops with an error instead of
            // running an empty CREATE TABLE.
            if (tableStructure.length() == 0) {
                throw new KDException(BosErrorCode.bOS, "The table of \"" + table + "\" Structure is null!");
            }
            return tableStructure.append("\n)").toString();
        });
    }
    
    /**
     * The source's index definitions other than the primary key's, moved to the destination table:
     * CREATE INDEX idx_x ON public.t_x USING btree (fname) becomes CREATE INDEX idx_x ON table USING
     * btree (fname).
     */
    private List<String> getIndexStructures(String table, String likeTable, DBRoute sourceRoute) {
        // The primary key's index shares its constraint's name, so it is excluded here;
        // createIndex adds the key separately.
        String sql = "SELECT indexdef FROM pg_indexes WHERE schemaname = current_schema() AND tablename = ? AND indexname NOT IN"
                + " (SELECT conname FROM pg_constraint WHERE contype = 'p' AND conrelid = to_regclass(?))";
        return DB.query(sourceRoute, getDialectSql(sql), new Object[] {likeTable, likeTable}, rs -> {
            List<String> indexStructures = new ArrayList<>(4);
            while (rs.next()) {
                // Replaces only the first " ON name " part, so "ON public.t_x " becomes "ON " plus
                // the destination table.
                indexStructures.add(rs.getString(1).replaceFirst(" ON \\S+ ", " ON " + table + ' '));
            }
            return indexStructures;
        });
    }
    
}
