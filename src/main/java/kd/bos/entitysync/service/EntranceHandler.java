/*
 * Entry point to the sync handler chain for entity and table sync bills, on both the normal and
 * the retry path. Each method first checks that entity sync is enabled for the service and for the
 * current account, and throws a KDException with a localized message otherwise. It then hands the
 * bill and params to the next handler, ConnInfoHandler by default. Any exception from the checks
 * or from the chain is caught and logged here, and the bill is marked FAILED with the message and
 * a call stack. Nothing is rethrown, so callers see a failure only through the bill's status.
 */
package kd.bos.entitysync.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.entitysync.common.EntitySyncConstants;
import kd.bos.entitysync.common.EntitySyncErrorCode;
import kd.bos.entitysync.common.EntitySyncServiceHelper;
import kd.bos.entitysync.common.EntitySyncUtil;
import kd.bos.entitysync.common.SyncStatusEnum;
import kd.bos.entitysync.task.entity.EntitySyncBill;
import kd.bos.entitysync.task.entity.TableSyncBill;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EntranceHandler implements Hanlder{
    
    private static final Log logger = LogFactory.getLog(EntranceHandler.class);
    
    /**
     * First handler the bill goes to after the enable checks; clear is passed straight to it.
     */
    private Hanlder hanlder;
    
    public EntranceHandler() {
        this.hanlder = new ConnInfoHandler();
    }
    
    /**
     * Package-private so another chain can be supplied in place of the default.
     */
    EntranceHandler(Hanlder hanlder) {
        this.hanlder = hanlder;
    }

    @Override
    public void handleNormal(EntitySyncBill bill, Map<String, Object> params) {
        if(params == null) {
            params = new HashMap<>();
        }
        try {
            // The global switch is checked before the account switch, so when both are off only
            // the global message is reported.
            if(!EntitySyncUtil.isEntitySyncEnable()) {
                throw new KDException(EntitySyncErrorCode.NOT_ENABLE, BosRes.get("bos-bdsync", "EntranceHandler_1", "请在MC开启实体同步(entitysync.enable=true)后重启服务。"));
            }
            if(!EntitySyncUtil.isAccountEnitySyncEnable()) {
                throw new KDException(EntitySyncErrorCode.NOT_ENABLE, BosRes.get("bos-bdsync", "EntranceHandler_2", "请在配置工具->参数配置->系统参数->自定义参数中新增参数[entitysync_account_enable=true]，开启当前账套的实体/表同步功能。"));
            }
            hanlder.handleNormal(bill, params);
        }catch (Exception e) {
            logger.warn("add error", e);
            String callStack = EntitySyncUtil.getCallStack(e.getStackTrace(), 1000);
            // Normal-path failures never bump the retry count; the stored message is the exception
            // text, a colon and the call stack.
            EntitySyncServiceHelper.updateBill(SyncStatusEnum.FAILED.getStatus(),
                    e.getMessage() + ":" + callStack,
                    bill.getId(), false, false);
        }
    }

    @Override
    public void handleRetry(EntitySyncBill bill, Map<String, Object> params) {
        // Replaced before the try so the catch below can read IS_FROM_TASK without a null check on
        // the map.
        if(params == null) {
            params = new HashMap<>();
        }
        try {
            if(!EntitySyncUtil.isEntitySyncEnable()) {
                throw new KDException(EntitySyncErrorCode.NOT_ENABLE, BosRes.get("bos-bdsync", "EntranceHandler_1", "请在MC开启实体同步(entitysync.enable=true)后重启服务。"));
            }
            if(!EntitySyncUtil.isAccountEnitySyncEnable()) {
                throw new KDException(EntitySyncErrorCode.NOT_ENABLE, BosRes.get("bos-bdsync", "EntranceHandler_2", "请在配置工具->参数配置->系统参数->自定义参数中新增参数[entitysync_account_enable=true]，开启当前账套的实体/表同步功能。"));
            }
            hanlder.handleRetry(bill, params);
        }catch (Exception e) {
            String callStack = EntitySyncUtil.getCallStack(e.getStackTrace(), 1000);
            // The retry count is bumped only when the caller marked the call as coming from a task
            // with Boolean true; a missing key or false leaves it unchanged.
            Boolean isFromTask = (Boolean)params.get(EntitySyncConstants.IS_FROM_TASK);
            boolean updateRetryCount = false;
            if(isFromTask != null && isFromTask) {
                updateRetryCount = true;
            }
            EntitySyncServiceHelper.updateBill(SyncStatusEnum.FAILED.getStatus(),
                    e.getMessage() + ":" + callStack,
                    bill.getId(), updateRetryCount, false);
            // Logged after the bill update, unlike the normal path, which logs before it.
            logger.error("retry error", e);
        }
    }

    @Override
    public void clear() {
        hanlder.clear();
    }

    @Override
    public void handleNormal(TableSyncBill bill, Map<String, Object> params) {
        if(params == null) {
            params = new HashMap<>();
        }
        try {
            if(!EntitySyncUtil.isEntitySyncEnable()) {
                throw new KDException(EntitySyncErrorCode.NOT_ENABLE, BosRes.get("bos-bdsync", "EntranceHandler_1", "请在MC开启实体同步(entitysync.enable=true)后重启服务。"));
            }
            if(!EntitySyncUtil.isAccountEnitySyncEnable()) {
                throw new KDException(EntitySyncErrorCode.NOT_ENABLE, BosRes.get("bos-bdsync", "EntranceHandler_2", "请在配置工具->参数配置->系统参数->自定义参数中新增参数[entitysync_account_enable=true]，开启当前账套的实体/表同步功能。"));
            }
            hanlder.handleNormal(bill, params);
        }catch (Exception e) {
            logger.warn("add error", e);
            String callStack = EntitySyncUtil.getCallStack(e.getStackTrace(), 1000);
            // Table bills use updateTableBill, with null in the third position and false for the
            // retry-count flag.
            EntitySyncServiceHelper.updateTableBill(SyncStatusEnum.FAILED.getStatus(),
                    e.getMessage() + ":" + callStack,
                    null, bill.getId(), false);
        }
        
    }

    @Override
    public void handleRetry(TableSyncBill bill, Map<String, Object> params) {
        if(params == null) {
            params = new HashMap<>();
        }
        try {
            if(!EntitySyncUtil.isEntitySyncEnable()) {
                throw new KDException(EntitySyncErrorCode.NOT_ENABLE, BosRes.get("bos-bdsync", "EntranceHandler_1", "请在MC开启实体同步(entitysync.enable=true)后重启服务。"));
            }
            if(!EntitySyncUtil.isAccountEnitySyncEnable()) {
                throw new KDException(EntitySyncErrorCode.NOT_ENABLE, BosRes.get("bos-bdsync", "EntranceHandler_2", "请在配置工具->参数配置->系统参数->自定义参数中新增参数[entitysync_account_enable=true]，开启当前账套的实体/表同步功能。"));
            }
            hanlder.handleRetry(bill, params);
        }catch (Exception e) {
            String callStack = EntitySyncUtil.getCallStack(e.getStackTrace(), 1000);
            Boolean isFromTask = (Boolean)params.get(EntitySyncConstants.IS_FROM_TASK);
            boolean updateRetryCount = false;
            if(isFromTask != null && isFromTask) {
                updateRetryCount = true;
            }
            // Same rule as the entity retry: the retry count moves only for task-driven retries.
            EntitySyncServiceHelper.updateTableBill(SyncStatusEnum.FAILED.getStatus(),
                    e.getMessage() + ":" + callStack,
                    null, bill.getId(), updateRetryCount);
            logger.error("retry error", e);
        }
    }

}
