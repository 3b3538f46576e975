package kd.bos.bdsync.sql;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bdsync.sql.impl.InsertSqlInfoCreater;
import kd.bos.db.DBRoute;
import kd.bos.dts.RowInfo;

/**
 * Turns a batch of rows into statements: the rows are grouped by table, in the order the tables
 * first appear, and each group goes through the creater of the type.
 */
public class SqlInfoContext {

    private List<RowInfo> rowInfos;

    private SqlInfoType type;

    private DBRoute dbRoute;

    public SqlInfoContext(List<RowInfo> rowInfos, SqlInfoType type, DBRoute dbRoute) {
        this.rowInfos = rowInfos;
        this.type = type;
        this.dbRoute = dbRoute;
    }

    public List<SqlInfo> getSqlInfoList() {
        Map<String, List<RowInfo>> tableRows = new LinkedHashMap<>();
        for (RowInfo row : rowInfos) {
            tableRows.computeIfAbsent(row.getTable(), k -> new ArrayList<>()).add(row);
        }
        List<SqlInfo> sqlInfos = new ArrayList<>(tableRows.size());
        for (List<RowInfo> rows : tableRows.values()) {
            sqlInfos.addAll(getCreater(rows).create());
        }
        return sqlInfos;
    }

    private SqlInfoCreater getCreater(List<RowInfo> rows) {
        switch (type) {
            case INIT:
                return new InsertSqlInfoCreater(rows, dbRoute);
            default:
                throw new UnsupportedOperationException("unsupported sql info type: " + type);
        }
    }
}
