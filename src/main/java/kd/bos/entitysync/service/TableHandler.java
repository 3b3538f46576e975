/*
 * Adds database tables to a CDC (change data capture) sync and tracks their sync status, for two
 * kinds of bill: an EntitySyncBill that holds many table entries and a TableSyncBill that holds
 * one table. The handleNormal and handleRetry methods read route-keyed values from params and run
 * only when the scheme is RUNNING and the target connection has a task id. They then query CDC for
 * table status, write each status back, resume tables CDC reports as failed, and append tables CDC
 * does not know yet. The scanBill methods load the task ids from the database and only refresh
 * status. The reinitTable methods ask CDC to reinitialise each table task. The tableInfo cache is
 * shared by these paths and is emptied only by clear().
 */
package kd.bos.entitysync.service;

import com.alibaba.fastjson.JSONObject;
import com.tongtech.backport.java.util.Arrays;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bundle.BosRes;
import kd.bos.db.datasource.DBConfig;
import kd.bos.entitysync.cdc.entity.CDCError;
import kd.bos.entitysync.cdc.entity.SchemeInfo;
import kd.bos.entitysync.cdc.entity.SchemeInfoList;
import kd.bos.entitysync.cdc.entity.TableStatus;
import kd.bos.entitysync.cdc.entity.TableStatusListResp;
import kd.bos.entitysync.cdc.entity.TableSyncResp;
import kd.bos.entitysync.cdc.service.CDCSyncService;
import kd.bos.entitysync.cdc.service.CDCSyncServiceFactory;
import kd.bos.entitysync.common.EntitySyncConstants;
import kd.bos.entitysync.common.EntitySyncErrorCode;
import kd.bos.entitysync.common.EntitySyncServiceHelper;
import kd.bos.entitysync.common.EntitySyncUtil;
import kd.bos.entitysync.common.SyncStatusEnum;
import kd.bos.entitysync.task.entity.EntitySyncBill;
import kd.bos.entitysync.task.entity.EntitySyncEntry;
import kd.bos.entitysync.task.entity.SchemeStateEnum;
import kd.bos.entitysync.task.entity.TableSyncBill;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 加表状态扫描
 */

public class TableHandler implements Hanlder {

    private static final Log logger = LogFactory.getLog(TableHandler.class);
    /**
     * Joins the scheme task id and the target connection task id into one tableInfo key. For
     * example, "s1" and "t1" give "s1$#$t1".
     */
    private static final String SPLIT_STR = "$#$";
    /**
     * Caches the CDC table-status list for each scheme/target pair, so that scans and task-driven
     * runs page through CDC once per pair. A cached list is never refreshed; it stays until
     * clear() empties the whole map.
     */
    private Map<String,List<TableStatus>> tableInfo = new ConcurrentHashMap<>();

    /**
     * Does anything only when the source route's scheme state equals the RUNNING code and the
     * target route has a non-blank connection task id. In every other case the bill is left
     * untouched.
     */
    @Override
    public void handleNormal(EntitySyncBill bill, Map<String,Object> params) {
        String sourceRoute = bill.getSourceRoute();
        // Each params key is a route name followed by a suffix constant. For example, source route
        // "r1" gives state under "r1"+SCHEME_STATE_SUFFIX, and the target route gives its
        // connection task id the same way.
        String state = (String)params.get(sourceRoute+EntitySyncConstants.SCHEME_STATE_SUFFIX);
        Integer dbType = (Integer)params.get(sourceRoute+EntitySyncConstants.CONN_DBTYPE_SUFFIX);
        String targetRouteConnTaskId = (String)params.get(bill.getTargetRoute()+EntitySyncConstants.CONN_TASKID_SUFFIX);
        String schemeTaskId = (String)params.get(sourceRoute+EntitySyncConstants.SCHEME_TASKID_SUFFIX);
        Boolean isFromTask = (Boolean)params.get(EntitySyncConstants.IS_FROM_TASK);
        Boolean retryButton = (Boolean)params.get(EntitySyncConstants.RETRY_BUTTON);
        // A bill passes only when both the scheme state and the target connection task id are
        // present. A null state fails the equals check and skips the bill.
        if(SchemeStateEnum.RUNNING.getCode().equals(state)
                && (targetRouteConnTaskId!=null && targetRouteConnTaskId.trim().length()>0)){
            // 补单/自动启停,先查询，没有才添加
            Map<String,String> tableMapStatus = new HashMap<String,String>(2);
            Map<String,Long> tableMapEntryId = new HashMap<String,Long>(2);
            // The maps are keyed by the lower-cased table name because CDC names are compared in
            // lower case. If two entries lower-case to the same name, the later entry's status and
            // entry id win.
            for(EntitySyncEntry entry:bill.getEntry()){
                String table = entry.getTable().toLowerCase(Locale.ENGLISH);
                tableMapStatus.put(table.toLowerCase(Locale.ENGLISH),entry.getTableSyncStatus());
                tableMapEntryId.put(table.toLowerCase(Locale.ENGLISH),entry.getEntryId());
            }
            callCDCAddTable(bill,dbType,schemeTaskId,targetRouteConnTaskId,tableMapStatus,tableMapEntryId,sourceRoute,isFromTask,retryButton);
        }
    }

    //重试只有准备中且失败才可以。其他状态均为成功。
    @Override
    public void handleRetry(EntitySyncBill bill,Map<String,Object> params){
        String sourceRoute = bill.getSourceRoute();
        String state = (String)params.get(sourceRoute+EntitySyncConstants.SCHEME_STATE_SUFFIX);
        Integer dbType = (Integer)params.get(sourceRoute+EntitySyncConstants.CONN_DBTYPE_SUFFIX);
        String targetRouteConnTaskId = (String)params.get(bill.getTargetRoute()+EntitySyncConstants.CONN_TASKID_SUFFIX);
        String schemeTaskId = (String)params.get(sourceRoute+EntitySyncConstants.SCHEME_TASKID_SUFFIX);
        Boolean isFromTask = (Boolean)params.get(EntitySyncConstants.IS_FROM_TASK);
        if(SchemeStateEnum.RUNNING.getCode().equals(state)
                && (targetRouteConnTaskId!=null && targetRouteConnTaskId.trim().length()>0)
                && (SyncStatusEnum.PREPARE.getStatus().equals(bill.getSyncStatus())
                || SyncStatusEnum.FAILED.getStatus().equals(bill.getSyncStatus()))){
            List<EntitySyncEntry> entryList = bill.getEntry();
            Map<String,String> tableMapStatus = new HashMap<String,String>(2);
            Map<String,Long> tableMapEntryId = new HashMap<String,Long>(2);
            for(EntitySyncEntry entry:entryList){
                String table = entry.getTable().toLowerCase(Locale.ENGLISH);
                tableMapStatus.put(table.toLowerCase(Locale.ENGLISH),entry.getTableSyncStatus());
                tableMapEntryId.put(table.toLowerCase(Locale.ENGLISH),entry.getEntryId());
            }
            if(SyncStatusEnum.FINISHED.getStatus().equals(bill.getSyncStatus())
                    || SyncStatusEnum.RUNNING.getStatus().equals(bill.getSyncStatus())){
                return;
            }
            Boolean retryButton = (Boolean)params.get(EntitySyncConstants.RETRY_BUTTON);
            callCDCAddTable(bill,dbType,schemeTaskId,targetRouteConnTaskId,tableMapStatus,tableMapEntryId,sourceRoute,isFromTask,retryButton);
        }
    }

    /**
     * Empties the whole status cache, so the next cached lookup for any scheme/target pair pages
     * through CDC again.
     */
    @Override public void clear() {
        tableInfo.clear();
    }

    /**
     * Single-table version of handleNormal. It uses the same scheme-state and target-connection
     * gate and hands the one table to callCDCAddTableForTableSync.
     */
    @Override
    public void handleNormal(TableSyncBill bill, Map<String, Object> params) {
        String sourceRoute = bill.getSourceRoute();
        String state = (String)params.get(sourceRoute+EntitySyncConstants.SCHEME_STATE_SUFFIX);
        Integer dbType = (Integer)params.get(sourceRoute+EntitySyncConstants.CONN_DBTYPE_SUFFIX);
        String targetRouteConnTaskId = (String)params.get(bill.getTargetRoute()+EntitySyncConstants.CONN_TASKID_SUFFIX);
        String schemeTaskId = (String)params.get(sourceRoute+EntitySyncConstants.SCHEME_TASKID_SUFFIX);
        Boolean isFromTask = (Boolean)params.get(EntitySyncConstants.IS_FROM_TASK);
        Boolean retryButton = (Boolean)params.get(EntitySyncConstants.RETRY_BUTTON);
        if(SchemeStateEnum.RUNNING.getCode().equals(state)
                && (targetRouteConnTaskId!=null && targetRouteConnTaskId.trim().length()>0)){
           callCDCAddTableForTableSync(bill,dbType,schemeTaskId,targetRouteConnTaskId,sourceRoute,isFromTask,retryButton);
        }

    }

    /**
     * Retries a single-table bill only while its sync status is PREPARE or FAILED, and only with a
     * running scheme and a non-blank target connection task id.
     */
    @Override
    public void handleRetry(TableSyncBill bill, Map<String, Object> params) {

        String sourceRoute = bill.getSourceRoute();
        String state = (String)params.get(sourceRoute+EntitySyncConstants.SCHEME_STATE_SUFFIX);
        Integer dbType = (Integer)params.get(sourceRoute+EntitySyncConstants.CONN_DBTYPE_SUFFIX);
        String targetRouteConnTaskId = (String)params.get(bill.getTargetRoute()+EntitySyncConstants.CONN_TASKID_SUFFIX);
        String schemeTaskId = (String)params.get(sourceRoute+EntitySyncConstants.SCHEME_TASKID_SUFFIX);
        Boolean isFromTask = (Boolean)params.get(EntitySyncConstants.IS_FROM_TASK);
        Boolean retryButton = (Boolean)params.get(EntitySyncConstants.RETRY_BUTTON);
        if(SchemeStateEnum.RUNNING.getCode().equals(state)
                && (targetRouteConnTaskId!=null && targetRouteConnTaskId.trim().length()>0)
                && (SyncStatusEnum.PREPARE.getStatus().equals(bill.getSyncStatus())
                || SyncStatusEnum.FAILED.getStatus().equals(bill.getSyncStatus()))){
            callCDCAddTableForTableSync(bill,dbType,schemeTaskId,targetRouteConnTaskId,sourceRoute,isFromTask,retryButton);
        }
    }

    /**
     * Status-only scan: it never appends or resumes tables. The target connection task id comes
     * from the first connection-info row, and the scheme task id and db type come from the first
     * scheme-info row. isFromTask is passed as false, and the non-null status makes
     * queryTableStatus read the shared cache.
     */
    public void scanBill(EntitySyncBill bill, SyncStatusEnum status) {
        List<String> targetRoutes = new ArrayList<String>();
        targetRoutes.add(bill.getTargetRoute());
        String targetRouteConnTaskId ;
        // try-with-resources closes each DataSet as soon as its first row has been read.
        try (DataSet dataSet = EntitySyncServiceHelper.queryConnInfoByRoute(targetRoutes)) {
             targetRouteConnTaskId = dataSet.next().getString("FTASKID");
        }
        List<String> sourceRoutes = new ArrayList<String>();
        sourceRoutes.add(bill.getSourceRoute());
        String schemeTaskId;
        Integer dbType;
        try(DataSet dataSet = EntitySyncServiceHelper.querySchemeInfoByRoute(sourceRoutes)){
            Row row = dataSet.next();
             schemeTaskId = row.getString("FTASKID");
             dbType = row.getInteger("FDBTYPE");
        }
        Map<String,String> tableMapStatus = new HashMap<String,String>(2);
        Map<String,Long> tableMapEntryId = new HashMap<String,Long>(2);
        for(EntitySyncEntry entry:bill.getEntry()){
            String table = entry.getTable().toLowerCase(Locale.ENGLISH);
            tableMapStatus.put(table.toLowerCase(Locale.ENGLISH),entry.getTableSyncStatus());
            tableMapEntryId.put(table.toLowerCase(Locale.ENGLISH),entry.getEntryId());
        }
        queryTableStatus(bill,dbType,schemeTaskId,targetRouteConnTaskId,tableMapStatus,tableMapEntryId,false,status);
    }

    /**
     * Single-table scan. Unlike the entity-bill scan, queryTableStatusForTableSync reads the cache
     * only when the given status is RUNNING; any other status triggers a fresh paged query.
     */
    public void scanBillForTableSync(TableSyncBill bill, SyncStatusEnum status) {
        List<String> targetRoutes = new ArrayList<String>();
        targetRoutes.add(bill.getTargetRoute());
        String targetRouteConnTaskId ;
        try (DataSet dataSet = EntitySyncServiceHelper.queryConnInfoByRoute(targetRoutes)) {
            targetRouteConnTaskId = dataSet.next().getString("FTASKID");
        }
        List<String> sourceRoutes = new ArrayList<String>();
        sourceRoutes.add(bill.getSourceRoute());
        String schemeTaskId;
        Integer dbType;
        try(DataSet dataSet = EntitySyncServiceHelper.querySchemeInfoByRoute(sourceRoutes)){
            Row row = dataSet.next();
            schemeTaskId = row.getString("FTASKID");
            dbType = row.getInteger("FDBTYPE");
        }
        queryTableStatusForTableSync(bill,dbType,schemeTaskId,targetRouteConnTaskId,false,status);

    }

    /**
     * Asks CDC to reinitialise every table task of the bill, then sets the entries and the bill to
     * RUNNING or FAILED. Any exception in the body, including the KDException this method throws
     * itself, ends in the catch block, which marks the bill FAILED with the message and call
     * stack.
     */
    public void reinitTable(EntitySyncBill bill){
        try{
            // Stops before any CDC call when entity sync is disabled; the KDException goes
            // straight to the catch below.
            if(!EntitySyncUtil.isEntitySyncEnable()){
                throw new KDException(EntitySyncErrorCode.NOT_ENABLE,
                        BosRes.get("bos-bdsync","EntranceHandler_1","请在MC开启实体同步(entitysync.enable=true)后重启服务。"));
            }
            // Maps each lower-cased table name to its CDC task id. The loop below iterates over
            // these keys, so each distinct table is reinitialised once.
            Map<String,String> tableMapTaskId = new HashMap<String,String>(2);
            Map<String,Long> tableMapEntryId = new HashMap<String,Long>(2);
            for(EntitySyncEntry entry:bill.getEntry()){
                String table = entry.getTable().toLowerCase(Locale.ENGLISH);
                tableMapTaskId.put(table.toLowerCase(Locale.ENGLISH),entry.getTaskID());
                tableMapEntryId.put(table.toLowerCase(Locale.ENGLISH),entry.getEntryId());
            }
            String sourceRoute = bill.getSourceRoute();
            DBConfig config = EntitySyncServiceHelper.getConfig(sourceRoute);
            // The CDC service implementation is chosen by the source route's database type value.
            CDCSyncService cdcService = CDCSyncServiceFactory.getCDCService(config.getDBType().getValue());

            Iterator<Map.Entry<String, String>> iterator = tableMapTaskId.entrySet().iterator();
            int successCount = 0;
            // Lets the loop update the bill's own entry objects by lower-cased name.
            // Collectors.toMap throws IllegalStateException if two entries lower-case to the same
            // name, and the catch block then marks the bill FAILED.
            Map<String, EntitySyncEntry> entryMap = bill.getEntry().stream().collect(Collectors.toMap(entry -> entry.getTable().toLowerCase(Locale.ENGLISH), entry -> entry));
            StringBuilder errorMsg = new StringBuilder();
            boolean hasFail = false;
            while (iterator.hasNext()){
                Map.Entry<String, String> next = iterator.next();

                String table = next.getKey();
                String taskId = next.getValue();
                // An entry with a null task id is still sent; whatever CDC or the service does
                // with it shows up as an error or an exception.
                TableSyncResp tableSyncResp = cdcService.reinitTableSync(taskId);
                EntitySyncEntry entry = entryMap.get(table);

                // A response without a CDC error counts as success and moves the entry to RUNNING.
                if(tableSyncResp.getCdcError()==null){
                    entry.setTableSyncStatus(SyncStatusEnum.RUNNING.getStatus());
                    successCount++;
                }else{
                    hasFail = true;
                    CDCError cdcError = tableSyncResp.getCdcError();
                    String code = cdcError.getCode();
                    String message = code+":"+cdcError.getMessage();
                    errorMsg.append(message).append(",");
                    // Fail messages longer than 150 characters keep their first 151 characters. A
                    // 200-character message, for example, is stored as 151 characters.
                    entry.setFailMsg(message.length() > 150 ? message.substring(0, 151) : message);
                    entry.setTableSyncStatus(SyncStatusEnum.FAILED.getStatus());
                }

            }
            // Writes every entry, successful or failed, in one update before the bill status is
            // decided.
            EntitySyncServiceHelper.updateTableEntry(new ArrayList<EntitySyncEntry>(entryMap.values()));
            // The bill becomes RUNNING only if every entry succeeded. For example, with 3 entries
            // and 2 successes, 2 ≠ 3, so the bill becomes FAILED with the joined error text.
            if(successCount==bill.getEntry().size()){
                EntitySyncServiceHelper.updateBill(SyncStatusEnum.RUNNING.getStatus(),null,bill.getId(),false,false);
            }else{
                EntitySyncServiceHelper.updateBill(SyncStatusEnum.FAILED.getStatus(),errorMsg.toString(),bill.getId(),false,false);
            }
            // Throwing here sends the same failure through the catch block, which overwrites the
            // bill's message with the exception message plus the call stack.
            if(hasFail){
                throw new KDException(EntitySyncErrorCode.REINIT_TABLE_ERROR,errorMsg.toString());
            }
        }catch (Exception e){
            logger.error("reinitTable error",e);
            // The stack trace is turned into text and appended to the exception message stored on
            // the bill.
            String callStack = EntitySyncUtil.getCallStack(e.getStackTrace(), 1000);
            EntitySyncServiceHelper.updateBill(SyncStatusEnum.FAILED.getStatus(),e.getMessage()+":"+callStack,bill.getId(),false,false);
        }
    }

    /**
     * Reinitialises the single task of a table bill and records RUNNING or FAILED with the CDC
     * code:message. Any exception is caught, logged and stored as FAILED with the call stack, so
     * this method never throws.
     */
    public void reinitTable(TableSyncBill bill){
        try{
            if(!EntitySyncUtil.isEntitySyncEnable()){
                throw new KDException(EntitySyncErrorCode.NOT_ENABLE,
                        BosRes.get("bos-bdsync","EntranceHandler_1","请在MC开启实体同步(entitysync.enable=true)后重启服务。"));
            }
            String sourceRoute = bill.getSourceRoute();
            DBConfig config = EntitySyncServiceHelper.getConfig(sourceRoute);
            CDCSyncService cdcService = CDCSyncServiceFactory.getCDCService(config.getDBType().getValue());
            // The bill's stored task id is sent as is. A failure shows up either as a CDC error in
            // the response or as an exception caught below.
            TableSyncResp tableSyncResp = cdcService.reinitTableSync(bill.getTaskID());
            String status = null;
            String message = null;

            if(tableSyncResp.getCdcError()==null){
                status =SyncStatusEnum.RUNNING.getStatus();
            }else{
                status =SyncStatusEnum.FAILED.getStatus();
                CDCError cdcError = tableSyncResp.getCdcError();
                String code = cdcError.getCode();
                message = code+":"+cdcError.getMessage();

            }
            // message stays null on success, so the update carries no error text.
            EntitySyncServiceHelper.updateTableBill(status,message,bill.getTaskID(),bill.getId(),false);
        }catch (Exception e){
            logger.error("reinitTable error",e);
            String callStack = EntitySyncUtil.getCallStack(e.getStackTrace(), 1000);
            EntitySyncServiceHelper.updateTableBill(SyncStatusEnum.FAILED.getStatus(),e.getMessage()+":"+callStack,bill.getTaskID(),bill.getId(),false);
        }
    }



    /**
     * 重试时调用不传表,一次性传入表
     */
    private void callCDCAddTable(EntitySyncBill bill,Integer dbType,String schemeTaskId,String targetRouteConnTaskId,
                                  Map<String,String> tableMapStatus,Map<String,Long> tableMapEntryId,String sourceRoute,Boolean isFromTask,Boolean retryButton){
        //调用CDC查询表状态的接口，返回的表有指定数据库工程名。而单据上只有表名
        //CDC用的时数据集，ORM取的的实体，一般会有大写
        Map<String,String> responseTables = queryTableStatus(bill,dbType,schemeTaskId,targetRouteConnTaskId,tableMapStatus,tableMapEntryId,isFromTask,null);
        //如果返回的表为空,则会一次性传入表
        if(responseTables.isEmpty()){
            // An empty status map means none of the bill's tables was found in CDC's list. Every
            // entry is then appended one at a time through callCDCAddTable4Single with the
            // original bill.
            callCDCAddTable4Single(bill,dbType,schemeTaskId,targetRouteConnTaskId,sourceRoute,isFromTask);
        }else {
            //如果返回的表包含单据中的表
            //单据中的表,有大写
            Map<String,EntitySyncEntry> entryMap = bill.getEntry().stream().collect(Collectors.toMap(entry -> entry.getTable().toLowerCase(Locale.ENGLISH),entry -> entry));
            // Step one walks every table CDC reported. Only tables whose status is FAILED are
            // resumed, using the task id held on the matching bill entry.
            Iterator<Map.Entry<String, String>> iterator = responseTables.entrySet().iterator();
            DBConfig config = EntitySyncServiceHelper.getConfig(sourceRoute);
            CDCSyncService cdcService = CDCSyncServiceFactory.getCDCService(config.getDBType().getValue());
            //1.返回的表已失败,则走resume接口
            List<EntitySyncEntry> updateEntry = new ArrayList<>(2);
            // resumeFailed records that a resume call itself returned an error. hasFailed records
            // that CDC reported at least one failed table, whatever the resume result was.
            boolean resumeFailed = false;
            boolean hasFailed = false;
            StringBuilder errMsg = new StringBuilder();
            // The keys of responseTables are lower-cased CDC names that matched a bill entry, so
            // entryMap.get finds the entry here.
            while (iterator.hasNext()){
                Map.Entry<String, String> next = iterator.next();
                String table = next.getKey();
                String statusFromCDC = next.getValue();

                if(SyncStatusEnum.FAILED.getStatus().equals(statusFromCDC)){
                    hasFailed = true;
                    EntitySyncEntry entry = entryMap.get(table);
                    String taskID = entry.getTaskID();
                    TableSyncResp tableSyncResp = cdcService.resumeTableSync(taskID);
                    CDCError cdcError = tableSyncResp.getCdcError();
                    if(cdcError!=null){
                        String msg = cdcError.getCode() + ":" + cdcError.getMessage();
                        entry.setTableSyncStatus(SyncStatusEnum.FAILED.getStatus());
                        entry.setFailMsg(msg);
                        errMsg.append(msg).append(",");
                        resumeFailed = true;
                        logger.warn("Call add table error,code:{},msg:{},stack:{}",cdcError.getCode(),
                                cdcError.getMessage(),cdcError.getStacktrace());
                    }else{
                        entry.setTableSyncStatus(SyncStatusEnum.RUNNING.getStatus());
                    }
                    updateEntry.add(entry);
                }
            }
            // Persists only the entries that were resumed; other entries keep their stored rows.
            if(updateEntry.size()>0){
                EntitySyncServiceHelper.updateTableEntry(updateEntry);
            }
            // Any resume error aborts before the append step. The failing entries have already
            // been saved with their messages, and the joined text goes into the exception.
            if(resumeFailed){
                throw new KDException(EntitySyncErrorCode.RESUME_TABLE_ERROR,errMsg.toString());
            }
            // Set difference of bill tables minus tables CDC reported. For example, bill {a,b,c}
            // minus CDC {a,b} leaves {c}, which is then appended.
            Set<String> tablesInDB = new HashSet<>(tableMapStatus.keySet());
            // 2. 单据上存在,但返回的不存在,走加表流程
            tablesInDB.removeAll(responseTables.keySet());
            if(!tablesInDB.isEmpty()){
                List<EntitySyncEntry> lossEntry = new ArrayList<>(2);
                for(EntitySyncEntry entry:bill.getEntry()){
                    if(tablesInDB.contains(entry.getTable().toLowerCase(Locale.ENGLISH))){
                      lossEntry.add(entry);
                    }
                }
                // A copy of the bill with only the missing entries, so callCDCAddTable4Single
                // appends and saves only those. It keeps the same id and routes, so the bill-level
                // update still targets the original bill.
                EntitySyncBill newBill = new EntitySyncBill();
                newBill.setEntry(lossEntry);
                newBill.setId(bill.getId());
                newBill.setSourceRoute(bill.getSourceRoute());
                newBill.setTargetRoute(bill.getTargetRoute());
                newBill.setSyncStatus(bill.getSyncStatus());
                newBill.setEntityNumber(bill.getEntityNumber());
                callCDCAddTable4Single(newBill,dbType,schemeTaskId,targetRouteConnTaskId,sourceRoute,isFromTask);
            }else{
                // 3. 单据上存在,返回的也存在,有返回失败的表时更新单据
                if(hasFailed){
                 // Runs only when every bill table is known to CDC and at least one was reported
                 // as failed. The bill is then updated through the three-argument update with a
                 // null error text.
                 EntitySyncServiceHelper.updateBill(null,bill.getId(),isFromTask);
                }
            }
        }
    }

    /**
     * Matches the bill's entries with CDC's table list by lower-cased name, maps each match to
     * FAILED, FINISHED or RUNNING, saves the entries whose status changed, and sets the bill
     * status from the counts. It returns lower-cased name to status for the matched tables only;
     * callCDCAddTable uses this map to choose between resume and append.
     */
    private Map<String,String> queryTableStatus(EntitySyncBill bill, Integer dbType, String schemeTaskId, String targetRouteConnTaskId,
                                                Map<String, String> tableMapStatus, Map<String, Long> tableMapEntryId, Boolean isFromTask,SyncStatusEnum syncStatusEnum){

        //调用CDC查询表状态的接口，返回的表有指定数据库工程名。而单据上只有表名
        Map<String,String> responseTable = new HashMap<>();
        List<TableStatus> tableStatuses;
        List<EntitySyncEntry> updateEntry = new ArrayList<>(8);
        // Queries CDC fresh only on a direct call: no scan status and not task-driven. Scans and
        // task-driven runs share the cached list for the same scheme/target pair.
        if( syncStatusEnum == null && (isFromTask==null || !isFromTask)) {
            tableStatuses = queryTableStatusByPage(dbType, schemeTaskId, targetRouteConnTaskId);
        }else{
            String mapKey = schemeTaskId + SPLIT_STR + targetRouteConnTaskId;
            // If queryTableStatusByPage throws inside computeIfAbsent, ConcurrentHashMap stores no
            // mapping, so a later call tries CDC again.
            tableStatuses = tableInfo.get(mapKey);
            if(tableStatuses==null){
                tableStatuses=tableInfo.computeIfAbsent(mapKey, v -> queryTableStatusByPage(dbType, schemeTaskId, targetRouteConnTaskId));
            }
        }

        // This map is keyed by the entry's table name as stored, and is lower-cased only at
        // lookup. Collectors.toMap throws IllegalStateException on duplicate names in either map.
        Map<String, EntitySyncEntry> entryMap = bill.getEntry().stream().collect(Collectors.toMap(EntitySyncEntry::getTable,entry -> entry));
        Map<String, TableStatus> cdcTableMap = tableStatuses.stream().collect(Collectors.toMap(table -> table.getTableName().toLowerCase(Locale.ENGLISH), table -> table));
        Iterator<Map.Entry<String, EntitySyncEntry>> iterator = entryMap.entrySet().iterator();
        int successCount = 0;
        int runningCount = 0;
        int failCount = 0;
        int totalCount = 0;
        StringBuilder errorMsg = new StringBuilder();
        while (iterator.hasNext()){
            Map.Entry<String, EntitySyncEntry> next = iterator.next();
            String tableName = next.getKey().toLowerCase(Locale.ENGLISH);
            EntitySyncEntry entry = next.getValue();
            TableStatus tableStatus = cdcTableMap.get(tableName);
            if(tableStatus!=null){
                Boolean failed = tableStatus.getFailed();
                Boolean initiated = tableStatus.getInitiated();
                //没有任务id再填入
                if(entry.getTaskID()==null || entry.getTaskID().trim().length()==0){
                    entry.setTaskID(tableStatus.getId());
                }
                String status;
                // A null flag counts as false, and failed takes priority over initiated.
                // failed=true gives FAILED, initiated=true alone gives FINISHED, and both null or
                // false gives RUNNING.
                if(failed!=null && failed){
                    status = SyncStatusEnum.FAILED.getStatus();
                    errorMsg.append(tableStatus.getTableName()).append(":").append(tableStatus.getMessage());
                    failCount++;
                }else if(initiated!=null && initiated){
                    status = SyncStatusEnum.FINISHED.getStatus();
                    successCount++;
                }else{
                    status = SyncStatusEnum.RUNNING.getStatus();
                    runningCount++;
                }
                // setUpdateEntry always records the status in responseTable, but adds an entry to
                // the update list only when the status changed.
                setUpdateEntry(status,tableStatus,responseTable,tableMapEntryId,tableMapStatus, updateEntry);
                // totalCount counts only the bill tables found in CDC. Tables CDC does not list
                // are counted nowhere, so they lower every ratio check below.
                totalCount++;
            }
        }

        // The retry count is updated only on task-driven runs.
        boolean updateRetryCount = false;
        if(isFromTask!=null && isFromTask){
            updateRetryCount = true;
        }
        if(updateEntry.size()>0){
            EntitySyncServiceHelper.updateTableEntry(updateEntry);
        }

        //扫描已完成状态的bill时,只在有失败时走这里
        if(syncStatusEnum!=null &&  SyncStatusEnum.FINISHED.getStatus().equals(syncStatusEnum.getStatus())){
            if(failCount>0){
                EntitySyncServiceHelper.updateBill(SyncStatusEnum.FAILED.getStatus(),errorMsg.toString(),bill.getId(),updateRetryCount,true);
            }

        }else if(syncStatusEnum!=null && SyncStatusEnum.RUNNING.getStatus().equals(syncStatusEnum.getStatus())){
            //Running状态的bill数据成功或失败都走这里
            if(successCount==bill.getEntry().size()){
                EntitySyncServiceHelper.updateBill(SyncStatusEnum.FINISHED.getStatus(),null,bill.getId(),false,true);
            }else if(failCount>0){
                EntitySyncServiceHelper.updateBill(SyncStatusEnum.FAILED.getStatus(),errorMsg.toString(),bill.getId(),updateRetryCount,false);
            }
        }else{
            // Direct calls: all entries finished gives FINISHED. If running tables equal all
            // entries, or all entries not finished, the result is RUNNING. For example, 4 entries
            // with 1 finished and 3 running gives 3 == 4-1, so RUNNING. With 2 running and 2
            // missing, 2 ≠ 4 and failCount is 0, so no update is made.
            if(successCount==bill.getEntry().size()){
                EntitySyncServiceHelper.updateBill(SyncStatusEnum.FINISHED.getStatus(),null,bill.getId(),false,true);
            }else if(runningCount==bill.getEntry().size() || runningCount==(bill.getEntry().size()-successCount)){
                //全部都在运行中或其余均已完成时,标记运行中
                EntitySyncServiceHelper.updateBill(SyncStatusEnum.RUNNING.getStatus(),null,bill.getId(),false,false);
            }else if(failCount>0){
                EntitySyncServiceHelper.updateBill(SyncStatusEnum.FAILED.getStatus(),errorMsg.toString(),bill.getId(),updateRetryCount,false);
            }
        }

        // Only RUNNING scans report entries that CDC does not list; the status written above is
        // not affected.
        if(syncStatusEnum!=null && SyncStatusEnum.RUNNING.getStatus().equals(syncStatusEnum.getStatus())
                &&bill.getEntry()!=null && bill.getEntry().size()>0 ){
            if(totalCount != bill.getEntry().size() ){
                //有表不存在于CDC工具中
                logger.warn("Some Table not exists in CDC tools!,billNumber:{}",bill.getEntityNumber());
            }
        }

        return responseTable;
    }

    /**
     * Collects every CDC table status for the scheme/target pair, page by page from page 1. A page
     * with fewer than 50 rows, or an empty page, ends the loop. For example, 120 tables come back
     * as 50, 50 and 20 rows and take 3 requests; exactly 100 tables take 3 requests, the last one
     * empty.
     */
    private List<TableStatus> queryTableStatusByPage(Integer dbType,String schemeTaskId,String targetRouteConnTaskId){
        List<TableStatus> statusInCDC = new ArrayList<>(200);
        int pageNo = 1;
        int returnSize = 0;
        int count = 0;
        do{
            count++;
            TableStatusListResp tableStatusListResp = EntitySyncServiceHelper.callCDCQueryTableStatusList(dbType, schemeTaskId, targetRouteConnTaskId, pageNo);
            CDCError cdcError = tableStatusListResp.getCdcError();
            // Any CDC error on any page throws, and the pages already gathered are discarded.
            if(cdcError!=null){
                throw new KDException(EntitySyncErrorCode.QUERY_TABLESTATUS_ERROR,(cdcError.getCode()+":"+cdcError.getMessage()));
            }
            if(tableStatusListResp.getInfoList()!=null && tableStatusListResp.getInfoList().size()>0){
                List<TableStatus> infoList = tableStatusListResp.getInfoList();
                returnSize = infoList.size();
                statusInCDC.addAll(infoList);
            }else{
                returnSize = 0;
            }
            pageNo++;
        }while (returnSize>=50);
        if(statusInCDC.size()==0){
            logger.info("requestSize:{},Query result is empty.schemeTaskId {},targetRouteConnTaskId{}",count,schemeTaskId,targetRouteConnTaskId);
        }else{
            // The full list is logged as JSON together with the number of requests made.
            logger.info("requestSize:{},schemeTaskId {},targetRouteConnTaskId{},Query Result{}",
                    count,schemeTaskId,targetRouteConnTaskId, JSONObject.toJSONString(statusInCDC));
        }

        return statusInCDC;
    }


    /**
     * Appends each entry's table to CDC and saves the result on the entries and the bill. When
     * schemeTaskId is null, it first resolves the scheme id through the source route's scheme-info
     * row and CDC's scheme list, and saves that id to the scheme-info row.
     */
    private void callCDCAddTable4Single(EntitySyncBill bill,Integer dbType,String schemeTaskId,String targetRouteConnTaskId,String sourceRoute,Boolean isFromTask){
        if(schemeTaskId==null){
            String sourceRouteTaskId = null;
            //schemeTaskId为空有两种情况,1.异常,初始化的schemeinfo表middletaskid为空
            DBConfig config = EntitySyncServiceHelper.getConfig(bill.getSourceRoute());
            //查出源路由初始化后对应的connTaskid
            long id=0L;
            //然后据中间件数据库查出源路由初始化后对应的工程名,如果id未查出来,抛出异常,其他异常由cdc重启恢复后解决。
            try(DataSet dataSet  = EntitySyncServiceHelper.querySchemeInfoByRoute(Arrays.asList(new String[]{bill.getSourceRoute()}))){
                // Only the first scheme-info row of the source route is read. FID identifies the
                // row that updateSchemeTaskId writes to.
                if(dataSet.hasNext()){
                    Row row = dataSet.next();
                    sourceRouteTaskId = row.getString("FCONNTASKID");
                    id = row.getLong("FID");
                }
            }
            // Without a connection task id, CDC's scheme list cannot be queried, so the add stops
            // here with an error naming the route.
            if(sourceRouteTaskId==null){
                throw new KDException(EntitySyncErrorCode.SOURCEROUTE_SCHEME_WITHOUT_CONNTASKID,
                        BosRes.get("bos-bdsync","TableHandler_1","源路由\"%1$s\"对应的scheme初始化信息无连接信息id。",bill.getSourceRoute()));
            }
            //查出信息工程
            SchemeInfoList schemeInfoList = EntitySyncServiceHelper.callCDCQuerySchemeList(dbType,sourceRouteTaskId,config.getSchema());
            // The first scheme CDC returns for the connection and schema is taken as the scheme
            // task id and saved to the database.
            if(schemeInfoList!=null && schemeInfoList.getSchemeInfoList()!=null && schemeInfoList.getSchemeInfoList().size()>0){
                SchemeInfo schemeInfo = schemeInfoList.getSchemeInfoList().get(0);
                schemeTaskId = schemeInfo.getId();
                EntitySyncServiceHelper.updateSchemeTaskId(schemeTaskId,id);
            }
        }
        StringBuilder errMsg = new StringBuilder();
        List<EntitySyncEntry> entryList = bill.getEntry();
        // A CDC error marks only that entry FAILED, and the loop goes on. An exception instead
        // records the failure on the bill through updateTableFail and is rethrown, so later
        // entries are not tried and none of the entries are saved.
        for(EntitySyncEntry entry:entryList){
            try {
                TableSyncResp tableSyncResp = EntitySyncServiceHelper
                        .callCDCTableAppendSync(dbType, schemeTaskId, targetRouteConnTaskId, entry.getTable().toLowerCase(Locale.ENGLISH),sourceRoute);
                CDCError cdcError = tableSyncResp.getCdcError();
                if(cdcError!=null){
                    String msg = cdcError.getCode() + ":" + cdcError.getMessage();
                    entry.setTableSyncStatus(SyncStatusEnum.FAILED.getStatus());
                    entry.setFailMsg(msg);
                    errMsg.append(msg).append(",");
                    logger.warn("Call add table error,code:{},msg:{},st;ack:{}",cdcError.getCode(),
                            cdcError.getMessage(),cdcError.getStacktrace());
                }else{
                    entry.setTableSyncStatus(SyncStatusEnum.RUNNING.getStatus());
                    // Storing the task id CDC returns lets later resume and reinit calls address
                    // this table's task.
                    entry.setTaskID(tableSyncResp.getId());
                }
            }catch (Exception e){
                String callStack = EntitySyncUtil.getCallStack(e.getStackTrace(), 1000);
                EntitySyncServiceHelper.updateTableFail(bill.getId(), e.getMessage()+","+callStack);
                throw e;
            }
        }
        // All entries are written in one update, and the bill then receives the joined error text,
        // which is an empty string when every append succeeded.
        EntitySyncServiceHelper.updateTableEntry(entryList);
        EntitySyncServiceHelper.updateBill(errMsg.toString(),bill.getId(),isFromTask);
    }

    /**
     * Single-table version of callCDCAddTable. If CDC does not know the table, it is appended. If
     * CDC reports it FAILED, it is resumed. Other statuses need nothing more, because
     * queryTableStatusForTableSync has already saved them.
     */
    private void callCDCAddTableForTableSync(TableSyncBill bill,Integer dbType,String schemeTaskId,String targetRouteConnTaskId,String sourceRoute,Boolean isFromTask,Boolean retryButton){
        //调用CDC查询表状态的接口，返回的表有指定数据库工程名。而单据上只有表名
        //CDC用的时数据集，ORM取的的实体，一般会有大写
        Map<String,String> responseTables = queryTableStatusForTableSync(bill,dbType,schemeTaskId,targetRouteConnTaskId,isFromTask,null);
        //如果返回的表为空,则会一次性传入表
        if(responseTables.isEmpty()){
            callCDCAddTable4SingleForTableSync(bill,dbType,schemeTaskId,targetRouteConnTaskId,sourceRoute,isFromTask);
        }else {
            // The status map holds at most this one table, under its lower-cased name.
            String status = responseTables.get(bill.getTable().toLowerCase(Locale.ENGLISH));
            if(SyncStatusEnum.FAILED.getStatus().equals(status)){
                DBConfig config = EntitySyncServiceHelper.getConfig(sourceRoute);
                CDCSyncService cdcService = CDCSyncServiceFactory.getCDCService(config.getDBType().getValue());

                // Resumes using the bill's task id, which queryTableStatusForTableSync fills from
                // CDC when it was blank.
                TableSyncResp tableSyncResp = cdcService.resumeTableSync(bill.getTaskID());
                CDCError cdcError = tableSyncResp.getCdcError();
                String msg = null;
                if(cdcError!=null){
                    msg = cdcError.getCode() + ":" + cdcError.getMessage();
                    bill.setSyncStatus(SyncStatusEnum.FAILED.getStatus());
                    bill.setErrorMsg(msg);
                    logger.warn("Call add table error,code:{},msg:{},stack:{}",cdcError.getCode(),
                            cdcError.getMessage(),cdcError.getStacktrace());
                }else{
                    bill.setSyncStatus(SyncStatusEnum.RUNNING.getStatus());
                }
                // msg stays null when the resume succeeds, so the bill is saved as RUNNING without
                // error text.
                EntitySyncServiceHelper.updateTableBill(bill.getSyncStatus(),msg,bill.getTaskID(),bill.getId(),isFromTask);
            }
        }
    }

    /**
     * Looks up the single table in CDC's list, fills a blank task id, maps the flags to FAILED,
     * FINISHED or RUNNING, and saves that status on the bill. It returns a map that is empty when
     * CDC does not list the table, and holds the one table otherwise.
     */
    private Map<String,String> queryTableStatusForTableSync(TableSyncBill bill, Integer dbType, String schemeTaskId, String targetRouteConnTaskId, Boolean isFromTask,SyncStatusEnum syncStatusEnum){

        //调用CDC查询表状态的接口，返回的表有指定数据库工程名。而单据上只有表名
        Map<String,String> responseTable = new HashMap<>();
        List<TableStatus> tableStatuses;
        // Unlike queryTableStatus, the cache is used only for RUNNING scans or task-driven runs. A
        // FINISHED scan or a direct call queries CDC fresh.
        if((syncStatusEnum!= null && SyncStatusEnum.RUNNING.getStatus().equals(syncStatusEnum.getStatus())) || (isFromTask!=null && isFromTask)){
            String mapKey = schemeTaskId + SPLIT_STR + targetRouteConnTaskId;
            tableStatuses = tableInfo.get(mapKey);
            if(tableStatuses==null){
                tableStatuses=tableInfo.computeIfAbsent(mapKey, v -> queryTableStatusByPage(dbType, schemeTaskId, targetRouteConnTaskId));
            }
        }else{
            tableStatuses = queryTableStatusByPage(dbType, schemeTaskId, targetRouteConnTaskId);
        }
        // Keyed by lower-cased CDC name. Collectors.toMap throws IllegalStateException if two CDC
        // tables lower-case to the same name.
        Map<String, TableStatus> cdcTableMap = tableStatuses.stream().collect(Collectors.toMap(table -> table.getTableName().toLowerCase(Locale.ENGLISH), table -> table));
        boolean exists = false;
        StringBuilder errorMsg = new StringBuilder();
        String status = null;

        String tableName = bill.getTable().toLowerCase(Locale.ENGLISH);
        TableStatus tableStatus = cdcTableMap.get(tableName);
        if(tableStatus!=null){
            exists = true;
            Boolean failed = tableStatus.getFailed();
            Boolean initiated = tableStatus.getInitiated();
            //没有任务id再填入
            if(bill.getTaskID()==null || bill.getTaskID().trim().length()==0){
                bill.setTaskID(tableStatus.getId());
            }
            // A null flag counts as false, and failed takes priority over initiated, the same
            // mapping as in queryTableStatus.
            if(failed!=null && failed){
                status = SyncStatusEnum.FAILED.getStatus();
                errorMsg.append(tableStatus.getTableName()).append(":").append(tableStatus.getMessage());
            }else if(initiated!=null && initiated){
                status = SyncStatusEnum.FINISHED.getStatus();
            }else{
                status = SyncStatusEnum.RUNNING.getStatus();
            }
            responseTable.put(tableName,status);
        }
        // The bill is written only when CDC lists its table. errorMsg is an empty string unless
        // the table failed, and the retry count is updated only on task-driven runs.
        if(exists){
            boolean updateRetryCount = false;
            if(isFromTask!=null && isFromTask){
                updateRetryCount = true;
            }
            EntitySyncServiceHelper.updateTableBill(status,errorMsg.toString(),bill.getTaskID(),bill.getId(),updateRetryCount);
        }

        return responseTable;
    }

    /**
     * Appends the bill's single table to CDC, first resolving a null scheme task id from the
     * source route's scheme-info row and CDC's scheme list, the same way as
     * callCDCAddTable4Single. Exceptions from the append call propagate unchanged.
     */
    private void callCDCAddTable4SingleForTableSync(TableSyncBill bill,Integer dbType,String schemeTaskId,String targetRouteConnTaskId,String sourceRoute,Boolean isFromTask){
        if(schemeTaskId==null){
            String sourceRouteTaskId = null;
            //schemeTaskId为空有两种情况,1.异常,初始化的schemeinfo表middletaskid为空
            DBConfig config = EntitySyncServiceHelper.getConfig(bill.getSourceRoute());
            //查出源路由初始化后对应的connTaskid
            long id=0L;
            //然后据中间件数据库查出源路由初始化后对应的工程名,如果id未查出来,抛出异常,其他异常由cdc重启恢复后解决。
            try(DataSet dataSet  = EntitySyncServiceHelper.querySchemeInfoByRoute(Arrays.asList(new String[]{bill.getSourceRoute()}))){
                if(dataSet.hasNext()){
                    Row row = dataSet.next();
                    sourceRouteTaskId = row.getString("FCONNTASKID");
                    id = row.getLong("FID");
                }
            }
            // Without a connection task id, CDC's scheme list cannot be queried, so the add stops
            // here with an error naming the route.
            if(sourceRouteTaskId==null){
                throw new KDException(EntitySyncErrorCode.SOURCEROUTE_SCHEME_WITHOUT_CONNTASKID,
                        BosRes.get("bos-bdsync","TableHandler_1","源路由\"%1$s\"对应的scheme初始化信息无连接信息id。",bill.getSourceRoute()));
            }
            //查出信息工程
            SchemeInfoList schemeInfoList = EntitySyncServiceHelper.callCDCQuerySchemeList(dbType,sourceRouteTaskId,config.getSchema());
            // The first scheme CDC returns becomes the scheme task id and is saved to the
            // scheme-info row with id FID.
            if(schemeInfoList!=null && schemeInfoList.getSchemeInfoList()!=null && schemeInfoList.getSchemeInfoList().size()>0){
                SchemeInfo schemeInfo = schemeInfoList.getSchemeInfoList().get(0);
                schemeTaskId = schemeInfo.getId();
                EntitySyncServiceHelper.updateSchemeTaskId(schemeTaskId,id);
            }
        }
        StringBuilder errMsg = new StringBuilder();
        // The table name is sent in lower case, matching how CDC names are compared elsewhere in
        // this class.
        TableSyncResp tableSyncResp = EntitySyncServiceHelper
                .callCDCTableAppendSync(dbType, schemeTaskId, targetRouteConnTaskId,
                        bill.getTable().toLowerCase(Locale.ENGLISH),sourceRoute);
        CDCError cdcError = tableSyncResp.getCdcError();
        if(cdcError!=null){
            String msg = cdcError.getCode() + ":" + cdcError.getMessage();
            bill.setSyncStatus(SyncStatusEnum.FAILED.getStatus());
            bill.setErrorMsg(msg);
            errMsg.append(msg).append(",");
            logger.warn("Call add table error,code:{},msg:{},st;ack:{}",cdcError.getCode(),
                    cdcError.getMessage(),cdcError.getStacktrace());
        }else{
            bill.setSyncStatus(SyncStatusEnum.RUNNING.getStatus());
            // Only a successful append replaces the bill's task id; after a failure the previous
            // task id is kept.
            bill.setTaskID(tableSyncResp.getId());
        }
        // Saves status, error text, task id and retry flag. The error text is an empty string on
        // success and "code:message," on failure.
        EntitySyncServiceHelper.updateTableBill(bill.getSyncStatus(),errMsg.toString(),bill.getTaskID(),bill.getId(),isFromTask);
    }




    /**
     * Records the table's status in responseTable. It queues an entry update only when the status
     * differs from the status stored on the bill, matched by entry id. For example, stored RUNNING
     * and CDC RUNNING write nothing, while stored RUNNING and CDC FAILED queue an update.
     */
    private void setUpdateEntry(String status,TableStatus info,
                                Map<String,String> responseTable, Map<String,Long> tableMapEntryId,
                                Map<String,String> tableMapStatus,List<EntitySyncEntry> updateEntry){

        String tableName = info.getTableName().toLowerCase(Locale.ENGLISH);
        String tableTaskId =info.getId();

        responseTable.put(tableName,status);
        // The new entry carries only the task id, status, entry id and fail message, so the update
        // presumably touches just those fields of the row found by entry id.
        if(!status.equals(tableMapStatus.get(tableName))){
            EntitySyncEntry entry = new EntitySyncEntry();
            entry.setTaskID(tableTaskId);
            entry.setTableSyncStatus(status);
            entry.setEntryId(tableMapEntryId.get(tableName));

            String message = info.getMessage();
            String stackTrace = info.getStackTrace();
            // For finished or running tables the fail message is set to a single space, which
            // replaces any earlier failure text.
            if(SyncStatusEnum.FINISHED.getStatus().equals(status) || SyncStatusEnum.RUNNING.getStatus().equals(status)){
                message =" ";
            }else{
                // For failed tables the message and stack trace are joined and capped. Text longer
                // than 330 characters keeps its first 331 characters; 400 characters, for example,
                // become 331.
                if(message==null){
                    message =" ";
                }
                if(stackTrace!=null){
                    message +=stackTrace;
                }
                if(message.length()>330){
                    message = message.substring(0,331);
                }
            }
            entry.setFailMsg(message);
            updateEntry.add(entry);
        }
    }
}
