package kd.bos.bdsync.sql;

import java.util.List;

import kd.bos.db.SqlBuilder;

/**
 * One statement to run on the destination: a SQL text with one parameter array per row, run as a
 * batch. No creater here builds a SqlBuilder statement, so sqlBuilder stays null.
 */
public class SqlInfo {

    private String sql;

    private List<Object[]> params;

    private SqlBuilder sqlBuilder;

    public SqlInfo(String sql, List<Object[]> params) {
        this.sql = sql;
        this.params = params;
    }

    public String getSql() {
        return sql;
    }

    public List<Object[]> getParams() {
        return params;
    }

    public SqlBuilder getSqlBuilder() {
        return sqlBuilder;
    }
}
