/*
 * Holds one shared KSQL executor. dropTable and createTable write KSQL text and pass it to
 * execute. execute runs each statement on the given route inside a DtsExcludeSyncContext and a new
 * transaction. createTable maps each column's JDBC type through getType and stops the whole table
 * on a type it does not map.
 */
package kd.bos.bdsync.init.table.hybrid.execute;

import java.sql.Types;
import java.util.Locale;

import kd.bos.bdsync.init.table.hybrid.Table;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.datasync.DtsExcludeSyncContext;

/**
 * The KSQL executor writes KSQL, which the platform turns into the route's dialect, so one table
 * structure can be built on any database type.
 */
public class Executors {
    
    /**
     * KSQLExecutor has no fields, so one instance serves every caller.
     */
    private static final Executor KSQL = new KSQLExecutor();
    
    public static Executor getKSQLExecutor() {
        return KSQL;
    }
    
    private static class KSQLExecutor implements Executor {
        
        @Override
        public void dropTable(String routeKey, String table) {
            // The same form as AbstractTableCreater.dropTable.
            String tableName = table.toUpperCase(Locale.ENGLISH);
            // The upper-cased name is checked in KSQL_USERTABLES before the drop, so a missing
            // table passes without error.
            execute(routeKey, "IF EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + tableName + "')\nDROP TABLE \"" + tableName + '"');
        }
        
        /**
         * For example CREATE TABLE t_x (fid BIGINT NOT NULL, fname NVARCHAR(50), PRIMARY KEY (fid)),
         * names unquoted in lower case.
         */
        @Override
        public void createTable(String routeKey, Table table) {
            // Table and column names are written lower-case and unquoted.
            StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table.getName().toLowerCase(Locale.ENGLISH)).append(" (");
            for (Table.Column column : table.getColumns()) {
                sql.append(column.getName().toLowerCase(Locale.ENGLISH)).append(' ').append(getType(table, column));
                // Every column ends with ", ", and the last one is trimmed at the end of the
                // method.
                sql.append(column.isNullable() ? ", " : " NOT NULL, ");
            }
            if (!table.getPrimaryKey().isEmpty()) {
                sql.append("PRIMARY KEY (").append(String.join(",", table.getPrimaryKey()).toLowerCase(Locale.ENGLISH)).append("), ");
            }
            // Cuts the final ", ", for example "fid BIGINT NOT NULL, PRIMARY KEY (fid), " becomes
            // "... PRIMARY KEY (fid)" before the closing bracket is added.
            sql.setLength(sql.length() - 2);
            execute(routeKey, sql.append(')').toString());
        }
        
        /**
         * Character columns longer than 4000 become NCLOB.
         */
        private String getType(Table table, Table.Column column) {
            int size = column.getSize();
            switch (column.getType()) {
                case Types.CHAR:
                    return "CHAR(" + size + ')';
                case Types.NCHAR:
                    return "NCHAR(" + size + ')';
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                    // A size of 0 or less, or over 4000, gives NCLOB: varchar 50 becomes
                    // VARCHAR(50) and varchar 10000 becomes NCLOB.
                    return size > 0 && size <= 4000 ? "VARCHAR(" + size + ')' : "NCLOB";
                case Types.NVARCHAR:
                case Types.LONGNVARCHAR:
                    return size > 0 && size <= 4000 ? "NVARCHAR(" + size + ')' : "NCLOB";
                case Types.CLOB:
                case Types.NCLOB:
                    return "NCLOB";
                case Types.TINYINT:
                case Types.SMALLINT:
                    return "SMALLINT";
                case Types.INTEGER:
                    return "INT";
                case Types.BIGINT:
                    return "BIGINT";
                case Types.DECIMAL:
                case Types.NUMERIC:
                    // Size is the precision, so numeric(10,2) becomes DECIMAL(10,2).
                    return "DECIMAL(" + size + ',' + column.getScale() + ')';
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                case Types.TIMESTAMP_WITH_TIMEZONE:
                    // Dates, times and timestamps with or without a zone all become DATETIME.
                    return "DATETIME";
                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                case Types.BLOB:
                    return "BLOB";
                // An unmapped type, such as BOOLEAN, stops creation with the column, table and
                // JDBC type code in the message.
                default:
                    throw new KDException(BosErrorCode.bOS, "No KSQL type for column " + column.getName() + " of " + table.getName()
                            + ", JDBC type " + column.getType());
            }
        }
        
        /**
         * Try-with-resources closes the transaction handle and then the context after the single
         * statement.
         */
        private void execute(String routeKey, String sql) {
            // Each DDL statement runs in its own new transaction, as AbstractTableCreater does.
            try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create();
                    TXHandle txHandle = TX.requiresNew("KSQLExecutor")) {
                DB.execute(DBRoute.of(routeKey), sql);
            }
        }
    }
}
