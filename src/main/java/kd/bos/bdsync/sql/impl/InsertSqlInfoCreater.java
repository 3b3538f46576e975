/*
 * Builds one batched parameterised insert for the changed table. The column list is the key set of
 * the first row's data. Each row in the batch contributes one value array ordered by those
 * columns, and a missing key gives null. createExtSqlInfo does the same for an extension table,
 * but it forces the primary key into the column list and skips rows whose other columns are all
 * null; create only uses the main-table path.
 */
package kd.bos.bdsync.sql.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bdsync.sql.SqlInfo;
import kd.bos.db.DBRoute;
import kd.bos.dts.RowInfo;

/**
 * <p>
 *     更改表数据 Insert模式
 * </p>
 */
public class InsertSqlInfoCreater extends AbstractSqlInfoCreater {

    public InsertSqlInfoCreater(List<RowInfo> rowInfos, DBRoute dbRoute) {
        super(rowInfos, dbRoute);
    }

    @Override
    public List<SqlInfo> create() {

        List<SqlInfo> sqlInfos = new ArrayList<>(5);
        // Columns come from the first row only, so a key present in later rows but not in the
        // first one is not inserted. The key set is copied into a list once, so the SQL text and
        // every value array use the same column order.
        Set<String> fields = row0.getData().keySet();

        SqlInfo info = createSqlInfo(tableName, new ArrayList<>(fields));
        if (info != null) {
            sqlInfos.add(info);
        }
        return sqlInfos;
    }

    /**
     * 生成sql
     *
     * @param tableName
     * @param fields
     * @return
     */
    private SqlInfo createSqlInfo(String tableName, List<String> fields) {

        String sql = getSql(tableName, fields);

        List<Object[]> values = new ArrayList<>(10);
        for (RowInfo row : rowInfos) {
            List<Object> rowvalue = new ArrayList<>(10);
            Map<String, Object> rowMap = row.getData();

            for (String v : fields) {
                rowvalue.add(rowMap.get(v));
            }

            values.add(rowvalue.toArray(new Object[0]));
        }

        // Because the constructor rejects an empty batch, this list always has at least one entry
        // here.
        if (!values.isEmpty()) {
            return new SqlInfo(sql, values);
        }
        return null;
    }

    /**
     * 生成扩展表的sql
     *
     * @param tableName
     * @param fields
     * @param pkField
     * @return
     */
    private SqlInfo createExtSqlInfo(String tableName, List<String> fields, String pkField) {

        // 主键一定需要在字段中
        if (!fields.contains(pkField)) {
            // The caller's list is modified in place, so it must be mutable.
            fields.add(pkField);
        }

        String sql = getSql(tableName, fields);

        List<Object[]> values = new ArrayList<>(10);
        for (RowInfo row : rowInfos) {
            List<Object> rowvalue = new ArrayList<>(10);
            Map<String, Object> rowMap = row.getData();

            //判断扩展表的所有字段是否为空
            boolean allFieldsIsNull = true;

            for (String v : fields) {
                Object fieldValue = rowMap.get(v);

                // With fields [fname, fid] and primary key fid, row {fid: 5, fname: null} is
                // skipped, while row {fid: 5, fname: "a"} is kept.
                if (fieldValue != null && !pkField.equals(v)){
                    allFieldsIsNull = false;
                }

                rowvalue.add(fieldValue);
            }

            // 若该副表中除主键外的字段均为空，则不需要给该表插入数据
            if (Boolean.FALSE.equals(allFieldsIsNull)) {
                values.add(rowvalue.toArray(new Object[0]));
            }
        }

        if (!values.isEmpty()) {
            return new SqlInfo(sql, values);
        }

        return null;
    }

    /**
     * For table t and fields [a, b] this yields "insert into t(a,b) values( ?,?)". fields must be
     * non-empty, because the character cut after each loop is taken to be the last comma.
     */
    private String getSql(String tableName, List<String> fields) {
        StringBuilder sb = new StringBuilder("insert into ");
        sb.append(tableName).append('(');
        fields.forEach((v) -> {
            sb.append(v).append(',');
        });
        sb.setLength(sb.length() - 1);// 删除','

        sb.append(") values( ");
        fields.forEach((v) -> {
            sb.append("?,");
        });
        sb.setLength(sb.length() - 1);
        sb.append(')');
        return sb.toString();
    }

}
