/*
 * Builds and tears down destination tables for an entity's base-data sync, then writes its initial
 * rows. initCreateEntityMeta and deleteEntity resolve the same two routes: the destination comes
 * from the config's region and the source from the entity type's route key. For the entity's table
 * set they then take one of two paths. When both sides share a DBType and useKsql is off, they use
 * a per-type creater from TableCreaterFactory; otherwise they use a Loader plus the KSQL executor.
 * Both methods derive the same progress key, so clearing progress in deleteEntity lets a later
 * initCreateEntityMeta rebuild the tables. doTransmitData pushes row batches to the region's
 * route.
 */
package kd.bos.bdsync.init;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.bdsync.init.table.AbstractTableCreater;
import kd.bos.bdsync.init.table.TableCreaterFactory;
import kd.bos.bdsync.init.table.hybrid.Table;
import kd.bos.bdsync.init.table.hybrid.execute.Executor;
import kd.bos.bdsync.init.table.hybrid.execute.Executors;
import kd.bos.bdsync.init.table.hybrid.load.Loader;
import kd.bos.bdsync.init.table.hybrid.load.Loaders;
import kd.bos.bdsync.sql.SqlInfo;
import kd.bos.bdsync.sql.SqlInfoContext;
import kd.bos.bdsync.sql.SqlInfoType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.DataCacheReader;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.RowInfo;
import kd.bos.dts.init.AbstractInitialize;
import kd.bos.dts.rateofprogress.Rateofprogress;
import kd.bos.dts.rateofprogress.RateofprogressFactory;
import kd.bos.dts.rateofprogress.RateofprogressInfo;
import kd.bos.dts.syncconfig.SyncConfigCompareInfo;
import kd.bos.dts.syncconfig.SyncConfigInfo;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;
import kd.bos.orm.datasync.DtsExcludeSyncContext;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;
import kd.bos.util.ConfigurationUtil;

public class BDSyncInitialize extends AbstractInitialize {
    
    /**
     * Sends table handling through the Loader and KSQL executor even when source and destination
     * share a database type; starts false and is set by the callback registered below.
     */
    private static boolean useKsql = false;
    
    static {
        ConfigurationUtil.observeBoolean("dts.bdsync.init.useksql", false, v -> {
            useKsql = v;
        });
    }
    
    public BDSyncInitialize(DestinationTransRule ruleType) {
        super(ruleType);
    }
    
    @Override
    public void initCreateEntityMeta(SyncConfigInfo scinfo) {
        DBRoute destinationRoute = DBRoute.of(scinfo.getRegion());
        String entityNumber = scinfo.getEntitynumber();
        DynamicObjectType entityType = DataCacheReader.get().getDataEntityType(entityNumber);
        DBRoute sourceRoute = DBRoute.of(entityType.getDBRouteKey());
        // Rejects a region whose route shares the source database, because the drop step below
        // runs against the destination route.
        if (DB.isUseTheSameDatabase(sourceRoute.getRouteKey(), destinationRoute.getRouteKey())) {
            throw new KDException(BosErrorCode.unsupportedConfigType,
                    "The target dbRoute is the same database as the source dbRoute！");
        }
        // 是否需要重新创建表(防止表已经存在) 如果存在进度，不删除表结构重新创建
        boolean isNeedCreate = true;
        // Progress is only checked for configs with a timing sequence field; without one,
        // isNeedCreate stays true and the tables are rebuilt.
        String timingSequenceField = scinfo.getTimingSequenceField();
        if (timingSequenceField != null && timingSequenceField.length() > 0) {
            // The key combines entity number, destination type name, region and mapping rule;
            // deleteEntity builds the identical key to clear the same progress.
            String entityKey = DtsUtils.getEntitySplitKey(entityNumber,
                    DestinationType.getType(scinfo.getDestinationtype()).getName(), scinfo.getRegion(),
                    scinfo.getMappingrule());
            Rateofprogress rateofprogress = RateofprogressFactory.get(entityKey);
            RateofprogressInfo rateInfo = rateofprogress.getRatePosition();
            // Either bound being set counts as existing progress; a position whose low and high
            // objects are both null still leads to a rebuild.
            if (rateInfo != null && (rateInfo.getLowObject() != null || rateInfo.getHighObject() != null)) {
                isNeedCreate = false;
            }
        }
        if (isNeedCreate) {
            Set<String> tables = DataSyncConfigCache.get().getTableNamesByEntityNumber(entityNumber);
            DBType sourceDbtype = DB.getDBType(sourceRoute);
            DBType destinationDbtype = DB.getDBType(destinationRoute);
            // Native path: drop, then create, then index, since indexes need the freshly created
            // table and the drop clears any earlier copy first.
            if (sourceDbtype == destinationDbtype && !useKsql) {
                AbstractTableCreater tableCreater = TableCreaterFactory.get(sourceDbtype);
                tableCreater.dropTable(tables, sourceRoute, destinationRoute);
                tableCreater.createTable(tables, sourceRoute, destinationRoute);
                tableCreater.createIndex(tables, sourceRoute, destinationRoute);
            } else { 
                // Definitions are read from the source with a loader picked by the source type,
                // while all destination writes go through one KSQL executor, so the two sides may
                // differ in type.
                Loader loader = Loaders.get(sourceDbtype);
                List<Table> tableInfos = new ArrayList<>(tables.size());
                for (String table : tables) {
                    Table t = loader.loadTable(sourceRoute.getRouteKey(), table);
                    // A null from the loader skips that name here: it is still dropped below but
                    // not recreated.
                    if (t != null) {
                        tableInfos.add(t);
                    }
                }
                
                Executor executor = Executors.getKSQLExecutor();
                String destinationRouteKey = destinationRoute.getRouteKey();
                for (String table : tables) {
                    executor.dropTable(destinationRouteKey, table);
                }
                for (Table tableInfo : tableInfos) {
                    executor.createTable(destinationRouteKey, tableInfo);
                }
            }
        }
    }
    
    @Override
    public void deleteEntity(SyncConfigInfo compare) {
        DBRoute destinationRoute = DBRoute.of(compare.getRegion());
        String entityNumber = compare.getEntitynumber();
        DynamicObjectType entityType = DataCacheReader.get().getDataEntityType(entityNumber);
        DBRoute sourceRoute = DBRoute.of(entityType.getDBRouteKey());
        Set<String> tables = DataSyncConfigCache.get().getTableNamesByEntityNumber(entityNumber);
        DBType sourceDbtype = DB.getDBType(sourceRoute);
        DBType destinationDbtype = DB.getDBType(destinationRoute);
        // Same branch test as initCreateEntityMeta, so drops go through the same creater or
        // executor path.
        if (sourceDbtype == destinationDbtype && !useKsql) {
            AbstractTableCreater tableCreater = TableCreaterFactory.get(sourceDbtype);
            tableCreater.dropTable(tables, sourceRoute, destinationRoute);
        } else {
            Executor executor = Executors.getKSQLExecutor();
            for (String table : tables) {
                executor.dropTable(destinationRoute.getRouteKey(), table);
            }
        }
        // 进度信息清除
        String timingSequenceField = compare.getTimingSequenceField();
        if (timingSequenceField != null && timingSequenceField.length() > 0) {
            String entityKey = DtsUtils.getEntitySplitKey(entityNumber,
                    DestinationType.getType(compare.getDestinationtype()).getName(), compare.getRegion(),
                    compare.getMappingrule());
            RateofprogressFactory.get(entityKey).clear();
        }
    }
    
    @Override
    protected int getBatchSize() {
        // Read from the JVM system property dts.bdsync.init.batchsize on each call; an absent or
        // non-numeric value gives 1000.
        return Integer.getInteger("dts.bdsync.init.batchsize", 1000);
    }
    
    @Override
    protected void deleteEntityFileds(SyncConfigCompareInfo compare, String deleteFileds) {
        
    }
    
    @Override
    public void doTransmitData(List<RowInfo> esconsumers) {
        // region is the inherited destination region; every statement below goes to that route.
        DBRoute route = DBRoute.of(region);
        // INIT-type SQL is generated from the consumed rows; each SqlInfo carries either a
        // SqlBuilder or plain SQL with batch parameters.
        SqlInfoContext sqlInfoContext = new SqlInfoContext(esconsumers, SqlInfoType.INIT, route);
        for (SqlInfo sqlInfo : sqlInfoContext.getSqlInfoList()) {
            // Each statement gets its own DtsExcludeSyncContext and requiresNew transaction
            // handle, both closed before the next one, so an exception leaves the loop with the
            // later statements unsent.
            try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create()) {
                try (TXHandle txHandle = TX.requiresNew("BDSyncInitialize")) {
                    if (sqlInfo.getSqlBuilder() != null) {
                        DB.execute(route, sqlInfo.getSqlBuilder());
                    } else {
                        DB.executeBatch(route, sqlInfo.getSql(), sqlInfo.getParams());
                    }
                }
            }
        }
    }
    
}
