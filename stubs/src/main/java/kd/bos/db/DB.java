// Stand-in for the host platform's database access: JDBC on the route's settings. A statement that
// does not begin with the dialect mark is KSQL and is rewritten for the route's database, in these
// forms only: "select top N,M", DATEADD(expr, seconds), the KSQL_USERTABLES drop, and the KSQL
// column types of CREATE TABLE.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class DB {

    private static final String DIALECT = "/*dialect*/";
    private static final Pattern TOP = Pattern.compile("(?is)\\s*select\\s+top\\s+(\\d+)\\s*,\\s*(\\d+)\\s(.*)");
    private static final Pattern DROP = Pattern.compile("(?is)\\s*IF\\s+EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+KSQL_USERTABLES\\s+WHERE\\s+KSQL_TABNAME\\s*=\\s*'[^']+'\\s*\\)\\s*DROP\\s+TABLE\\s+\"?([^\"\\s]+)\"?\\s*");
    private static final Pattern CREATE = Pattern.compile("(?is)\\s*CREATE\\s+TABLE\\s.*");
    private static final String[][] PG_TYPES = {{"NVARCHAR", "varchar"}, {"NCHAR", "char"}, {"INT", "integer"}, {"DECIMAL", "numeric"},
            {"DATETIME", "timestamp"}, {"BLOB", "bytea"}, {"NCLOB", "text"}};
    private static final String[][] MYSQL_TYPES = {{"NVARCHAR", "varchar"}, {"NCHAR", "char"}, {"BLOB", "longblob"}, {"NCLOB", "longtext"}};

    private interface Work<T> {
        T run(Connection connection) throws Exception;
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, SqlBuilder builder) {
        return execute(route, builder.sql.toString(), builder.params.toArray());
    }

    /**
     * True when at least one row changed.
     */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return work(route, connection -> {
            try (PreparedStatement statement = prepare(connection, route, sql, params)) {
                return statement.executeUpdate() > 0;
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return work(route, connection -> {
            try (PreparedStatement statement = prepare(connection, route, sql, new Object[0])) {
                for (Object[] params : paramsList) {
                    bind(statement, params);
                    statement.addBatch();
                }
                return statement.executeBatch();
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder builder) {
        return queryDataSet(algoKey, route, builder.sql.toString(), builder.params.toArray());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            List<AbstractRow> rows = new ArrayList<>();
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    values.put(meta.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(new AbstractRow(values));
            }
            return new DataSet(rows);
        });
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return work(route, connection -> {
            try (PreparedStatement statement = prepare(connection, route, sql, params); ResultSet rs = statement.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static DBType getDBType(DBRoute route) {
        return DBType.ofUrl(route.setting("url"));
    }

    /**
     * No sharding here: the name is the table's own.
     */
    public static String getOriginalsnapTableNameIfShardingTable(String table) {
        return table;
    }

    public static List<String> getPrimaryKeys(DBRoute route, String table) {
        return work(route, connection -> {
            Map<Short, String> keys = new TreeMap<>();
            try (ResultSet rs = connection.getMetaData().getPrimaryKeys(connection.getCatalog(), null, table.toLowerCase(Locale.ENGLISH))) {
                while (rs.next()) {
                    keys.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
                }
            }
            return new ArrayList<>(keys.values());
        });
    }

    public static boolean isUseTheSameDatabase(String routeKey, String otherRouteKey) {
        return DBRoute.of(routeKey).setting("url").equals(DBRoute.of(otherRouteKey).setting("url"));
    }

    private static <T> T work(DBRoute route, Work<T> work) {
        try (Connection connection = DriverManager.getConnection(route.setting("url"), route.setting("user"), route.setting("password"))) {
            return work.run(connection);
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.bOS, e.getMessage());
        }
    }

    private static PreparedStatement prepare(Connection connection, DBRoute route, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(toDialect(sql, getDBType(route)));
        bind(statement, params);
        return statement;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i] instanceof Date ? new Timestamp(((Date) params[i]).getTime()) : params[i];
            statement.setObject(i + 1, value);
        }
    }

    static String toDialect(String sql, DBType type) {
        if (sql.startsWith(DIALECT)) {
            return sql.substring(DIALECT.length());
        }
        Matcher drop = DROP.matcher(sql);
        if (drop.matches()) {
            return "DROP TABLE IF EXISTS " + drop.group(1).toLowerCase(Locale.ENGLISH);
        }
        Matcher top = TOP.matcher(sql);
        if (top.matches()) {
            sql = "select " + top.group(3) + " limit " + top.group(1) + " offset " + top.group(2);
        }
        for (int at; (at = sql.toUpperCase(Locale.ENGLISH).indexOf("DATEADD(")) >= 0; ) {
            int end = at + "DATEADD(".length();
            int comma = -1;
            for (int depth = 1; depth > 0; end++) {
                char c = sql.charAt(end);
                depth += c == '(' ? 1 : c == ')' ? -1 : 0;
                comma = c == ',' && depth == 1 ? end : comma;
            }
            String expr = sql.substring(at + "DATEADD(".length(), comma).trim();
            String seconds = sql.substring(comma + 1, end - 1).trim();
            sql = sql.substring(0, at) + (type == DBType.PostgreSQL ? "(" + expr + " + (" + seconds + ") * interval '1 second')"
                    : "DATE_ADD(" + expr + ", INTERVAL " + seconds + " SECOND)") + sql.substring(end);
        }
        if (CREATE.matcher(sql).matches()) {
            for (String[] types : type == DBType.PostgreSQL ? PG_TYPES : MYSQL_TYPES) {
                sql = sql.replaceAll("(?i)\\b" + types[0] + "\\b", types[1]);
            }
        }
        return sql;
    }
}
