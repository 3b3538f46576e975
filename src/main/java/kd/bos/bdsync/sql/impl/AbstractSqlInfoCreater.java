/*
 * Builds the base for SQL generated from a batch of row change logs that all target one table. The
 * constructor takes the table name, entity number and route from the first row. When that row
 * carries no entity number, it looks the number up from the table name in the data sync config
 * cache. getExtTableFieldsMap groups the entity's property aliases by extension table, but only
 * when the changed table is the entity's own main table. Its result is the input that
 * getTableSaveFieldsMap expects when it splits a set of saved fields between the main table and
 * those extension tables.
 */
package kd.bos.bdsync.sql.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bdsync.sql.SqlInfoCreater;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.DataCacheReader;
import kd.bos.db.DBRoute;
import kd.bos.dts.RowInfo;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;

/**
 * <p>
 * 构造sql的抽象类
 * </p>
 */
public abstract class AbstractSqlInfoCreater implements SqlInfoCreater {

    /**
     * The whole batch of changes; table and entity are read from the first row only.
     */
    protected List<RowInfo> rowInfos;

    /**
     * 更改表的日志 rows第一行
     **/
    protected RowInfo row0;

    /**
     * 表名
     **/
    protected String tableName;

    /**
     * 实体名
     **/
    protected String entityNumber;

    /** 表所属的路由 **/
    protected DBRoute dbRoute;

    public AbstractSqlInfoCreater(List<RowInfo> rowInfos, DBRoute dbRoute) {

        // 参数非空判断
        if (rowInfos == null || rowInfos.isEmpty()) {
            // Rejecting an empty list is what lets the next lines read element 0 without a check.
            throw new KDException(BosErrorCode.nullError, "Param rowInfos can not be null.");
        }

        this.rowInfos = rowInfos;
        this.row0 = rowInfos.get(0);
        this.tableName = row0.getTable();
        this.entityNumber = row0.getEntityNumber();

        this.dbRoute = dbRoute;

        if (entityNumber == null) {
            entityNumber = DataSyncConfigCache.get().getEntityNumberByTableName(tableName);
        }
    }

    /**
     * 获取多语言或者其他扩展表的更新字段信息
     */
    @Deprecated
    protected Map<String, Set<String>> getExtTableFieldsMap() {

        DynamicObjectType entityType = DataCacheReader.get().getDataEntityType(entityNumber);

        // The alias is lowercased but tableName is compared as given, so a tableName with
        // upper-case letters never matches and the result stays empty.
        String entityTableName = entityType.getAlias().toLowerCase();
        Map<String, Set<String>> extTableFieldMap = new HashMap<>(1);

        // When the changed table is not the entity's main table, for example when it is itself an
        // extension table, no grouping is done and an empty map is returned.
        boolean isEntityExt = entityTableName.equals(tableName);

        if(isEntityExt) {
            try {
                entityType.getProperties().forEach(v -> {

                    // 排除子单据头
                    if (!(v instanceof DynamicCollectionProperty)) {

                        //排除空别名属性
                        String alias = v.getAlias();
                        if (alias == null || alias.length() <= 0) {
                            return;
                        }

                        String tableGroup = ((IDataEntityProperty) v).getTableGroup();

                        // tableGroup为null的就是基础表
                        if (tableGroup != null) {

                            // 扩展表名由主表名与小写的表组拼接而成
                            String extTableName = tableName + "_" + tableGroup.toLowerCase();

                            // The key is the table name plus the lowercased group, so table t_demo
                            // with group ML gives t_demo_ml. The set is created on first use, so
                            // all aliases of one group share one entry.
                            Set<String> fieldSet = extTableFieldMap.get(extTableName);
                            if (fieldSet == null) {
                                extTableFieldMap.put(extTableName, new HashSet<>(10));
                            }

                            // 缓存属性别名
                            extTableFieldMap.get(extTableName).add(alias);
                        }
                    }
                });
            } catch (Exception e) {
                // Any exception raised while walking the properties is rethrown as a property
                // lookup failure, with the original cause kept.
                throw new KDException(e, BosErrorCode.findPropertyFailed, "MuliLangTextProp not found");
            }
        }

        return  extTableFieldMap;
    }

    /**
     * 通过获取到的多语言或其他扩展表的属性与主表字段，进行拼合
     */
    protected Map<String, Set<String>> getTableSaveFieldsMap(Map<String, Set<String>> extTableFieldsMap, Set<String> saveFields) {

        // The result holds one entry for the main table plus one entry for each extension table.
        Map<String, Set<String>> tableFieldsMap = new HashMap<>(3);

        /**
         * 当前实体，没有任何扩展属性表，则直接保存至主表
         * */
        if (extTableFieldsMap.isEmpty()) {
            // The caller's set is stored itself rather than a copy, so later changes to saveFields
            // show through the returned map.
            tableFieldsMap.put(tableName, saveFields);
        }

        /**
         * 当前实体拥有多个表的扩展属性，按表进行归类
         * */
        else {

            // Every table gets an entry up front, even one that stays empty, so callers find a key
            // for each extension table.
            tableFieldsMap.put(tableName, new HashSet<>(10));

            for (Map.Entry<String, Set<String>> entry : extTableFieldsMap.entrySet()) {
                String extTable = entry.getKey();
                tableFieldsMap.put(extTable, new HashSet<>(10));
            }

            // 按表进行归类
            for (String field : saveFields) {

                boolean isExtTableField = false;
                // A field goes to the first extension set that contains it, in HashMap iteration
                // order. For example, saveFields {fname, fnumber} with {t_demo_ml: {fname}} gives
                // t_demo: {fnumber} and t_demo_ml: {fname}.
                for (Map.Entry<String, Set<String>> entry : extTableFieldsMap.entrySet()) {
                    String extTable = entry.getKey();

                    // 该扩展属性在该表中

                    if (entry.getValue().contains(field)) {
                        tableFieldsMap.get(extTable).add(field);
                        isExtTableField = true;
                        break;
                    }
                }
                // 若遍历过程内，扩展表没有包含此属性，则该属性为主表属性
                if(Boolean.FALSE.equals(isExtTableField)) {
                    tableFieldsMap.get(tableName).add(field);
                }
            }
        }

        return tableFieldsMap;
    }
}
