/*
 * Drives the CDC scheme lifecycle for a bill's source route, then always passes the bill to the
 * next handler in the chain. It works only when params holds a non-blank connection task id for
 * the route. It then loads or creates the route's scheme DB row and, in order, adds the scheme at
 * CDC, enables it and starts it, each step depending on the state before it. The params map is the
 * shared state: keys made from the route plus a suffix carry the scheme task id and state from
 * step to step. A failed step records FAILED in the DB and in params, then rethrows.
 */
package kd.bos.entitysync.service;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.bundle.BosRes;
import kd.bos.db.datasource.DBConfig;
import kd.bos.entitysync.cdc.entity.CDCError;
import kd.bos.entitysync.cdc.entity.SchemeInfo;
import kd.bos.entitysync.cdc.entity.SchemeInfoList;
import kd.bos.entitysync.cdc.entity.SchemeInfoResp;
import kd.bos.entitysync.common.EntitySyncConstants;
import kd.bos.entitysync.common.EntitySyncErrorCode;
import kd.bos.entitysync.common.EntitySyncServiceHelper;
import kd.bos.entitysync.common.EntitySyncUtil;
import kd.bos.entitysync.task.entity.EntitySyncBill;
import kd.bos.entitysync.task.entity.SchemeStateEnum;
import kd.bos.entitysync.task.entity.TableSyncBill;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * One link of a handler chain: each entry point does the scheme work for the bill's source route
 * first, then delegates the same call to nextHandler.
 */
public class SchemeHanlder implements Hanlder {

    /**
     * Receives every call after this handler's own work, including clear.
     */
    private Hanlder nextHandler;

    private static final Log logger = LogFactory.getLog(SchemeHanlder.class);

    /**
     * Without an explicit successor the chain continues with a TableHandler.
     */
    public SchemeHanlder() {
        this.nextHandler = new TableHandler();
    }

    /**
     * Package-private so a different successor can be supplied.
     */
    SchemeHanlder(Hanlder nextHandler) {
        this.nextHandler = nextHandler;
    }

    @Override
    public void handleNormal(EntitySyncBill bill, Map<String, Object> params) {
        // The next handler runs even when handle returns early because no connection task id is
        // cached.
        handle(bill.getSourceRoute(), params, false);
        nextHandler.handleNormal(bill, params);
    }

    @Override
    public void handleRetry(EntitySyncBill bill, Map<String, Object> params) {
        handle(bill.getSourceRoute(), params, true);
        nextHandler.handleRetry(bill, params);
    }

    @Override
    public void clear() {
        // Holds no state of its own to reset, so it only forwards.
        nextHandler.clear();
    }

    @Override
    public void handleNormal(TableSyncBill bill, Map<String, Object> params) {
        handle(bill.getSourceRoute(), params, false);
        nextHandler.handleNormal(bill, params);
    }

    @Override
    public void handleRetry(TableSyncBill bill, Map<String, Object> params) {
        handle(bill.getSourceRoute(), params, true);
        nextHandler.handleRetry(bill, params);
    }

    private void handle(String sourceRoute, Map<String, Object> params, boolean isRetry) {
        // The connection task id comes only from params, under the route followed by
        // CONN_TASKID_SUFFIX; a null or blank value skips all scheme steps.
        String sourceRouteConnTaskIdFromCache = (String)params.get(sourceRoute + EntitySyncConstants.CONN_TASKID_SUFFIX);
        if (sourceRouteConnTaskIdFromCache == null || sourceRouteConnTaskIdFromCache.trim().length() == 0) {
            return;
        }
        // The order is required, because each step reads the params state the one before it wrote.
        // For a PREPARE row with no scheme at CDC, the add step caches the new id and DISABLED,
        // enable turns that into ENABLED, and start turns it into RUNNING.
        Row row = querySchemeInfo(sourceRoute, params);
        callCDCAddSchemeInfo(sourceRoute, row, params, sourceRouteConnTaskIdFromCache, isRetry);
        callCDCEnableScheme(sourceRoute, row, params, isRetry);
        callCDCStartScheme(sourceRoute, row,params);
    }

    private void callCDCAddSchemeInfo(String sourceRoute, Row row, Map<String, Object> params,
        String sourceRouteConnTaskIdFromCache, boolean isRetry) {
        // FSTATE here is the state stored in the DB, which may be older than what CDC reports.
        String state = row.getString("FSTATE");
        String sourceConnTaskId = row.getString("FCONNTASKID");
        String taskID = row.getString("FTASKID");
        // A row without a connection task id gets the cached one written to the DB, and that id is
        // used for this call.
        if (sourceConnTaskId == null || sourceConnTaskId.trim().length() == 0) {
            EntitySyncServiceHelper.updateSchemeConnTaskId(sourceRouteConnTaskIdFromCache, sourceRoute);
            sourceConnTaskId = sourceRouteConnTaskIdFromCache;
        }
        Integer dbType = row.getInteger("FDBTYPE");
        long id = row.getLong("FID");
        // Only PREPARE or FAILED rows try an add; rows in other states go straight on to enable
        // and start.
        if (SchemeStateEnum.PREPARE.getCode().equals(state) || SchemeStateEnum.FAILED.getCode().equals(state)) {
            callCDCAddSchemeInfo(dbType, sourceRoute, sourceConnTaskId, params, id, taskID);
        }
        // The DB state is cached only if no state is present yet, so a state that existsSchemeInfo
        // or callCDCAddScheme just wrote takes priority over the row.
        String stateInCache = (String)params.get(sourceRoute + EntitySyncConstants.SCHEME_STATE_SUFFIX);
        if (stateInCache == null || stateInCache.trim().length() == 0) {
            params.put(sourceRoute + EntitySyncConstants.SCHEME_STATE_SUFFIX, state);
        }
    }

    private void callCDCEnableScheme(String sourceRoute, Row row, Map<String, Object> params,
        boolean isRetry) {
        // 启用方案
        Integer dbType = row.getInteger("FDBTYPE");
        long id = row.getLong("FID");
        // State is read from params, not the row, so it reflects the add step.
        String state = (String)params.get(sourceRoute + EntitySyncConstants.SCHEME_STATE_SUFFIX);
        String schemeTaskId = (String)params.get(sourceRoute + EntitySyncConstants.SCHEME_TASKID_SUFFIX);
        // disabled or failed scheme is enabled
        if (schemeTaskId != null && schemeTaskId.trim().length() > 0) {
            // A DISABLED scheme is enabled directly.
            if (SchemeStateEnum.DISABLED.getCode().equals(state)) {
                callCDCEnableScheme(dbType, schemeTaskId, id, params, sourceRoute);
            } else if (SchemeStateEnum.FAILED.getCode().equals(state)) {
                //query scheme info by id
                SchemeInfoResp schemeInfoResp = EntitySyncServiceHelper.callCDCQuerySchemeById(dbType, schemeTaskId);
                // A response without a non-blank scheme id leaves FAILED in params, so neither
                // enable nor start runs.
                if (schemeInfoResp.getSchemeInfo() != null && schemeInfoResp.getSchemeInfo().getId() != null
                        && schemeInfoResp.getSchemeInfo().getId().trim().length() > 0) {
                    state = schemeInfoResp.getSchemeInfo().getState();
                    // If CDC reports DISABLED, the DB and params are brought in line first, and
                    // then the scheme is enabled.
                    if (SchemeStateEnum.DISABLED.getCode().equals(state)) {
                        EntitySyncServiceHelper.updateSchemeInfo(schemeInfoResp, id, null);
                        params.put(sourceRoute + EntitySyncConstants.SCHEME_STATE_SUFFIX, SchemeStateEnum.DISABLED.getCode());
                        callCDCEnableScheme(dbType, schemeTaskId, id, params, sourceRoute);
                    } else if (SchemeStateEnum.ENABLED.getCode().equals(state) || SchemeStateEnum.RUNNING.getCode().equals(state)) {
                        EntitySyncServiceHelper.updateSchemeInfo(schemeInfoResp, id, null);
                        params.put(sourceRoute + EntitySyncConstants.SCHEME_STATE_SUFFIX, state);
                    }
                }
            }
        }
    }

    private void callCDCStartScheme(String sourceRoute, Row row, Map<String, Object> params) {
        // 启动方案
        Integer dbType = row.getInteger("FDBTYPE");
        long id = row.getLong("FID");
        // Only ENABLED triggers a start; without a cached scheme task id nothing happens.
        String state = (String)params.get(sourceRoute + EntitySyncConstants.SCHEME_STATE_SUFFIX);
        String schemeTaskId = (String)params.get(sourceRoute + EntitySyncConstants.SCHEME_TASKID_SUFFIX);
        // enabled to start
        if (schemeTaskId != null && schemeTaskId.trim().length() > 0) {
            if (SchemeStateEnum.ENABLED.getCode().equals(state)) {
                try {
                    SchemeInfoResp schemeInfoResp = EntitySyncServiceHelper.callCDCStartScheme(dbType, schemeTaskId);
                    // A start counts as failed when the response has no scheme id or only a blank
                    // one; a CDC error next to a valid id does not stop RUNNING from being
                    // recorded.
                    if (schemeInfoResp.getSchemeInfo() == null || schemeInfoResp.getSchemeInfo().getId() == null
                            || schemeInfoResp.getSchemeInfo().getId().trim().length() <= 0) {
                        if (schemeInfoResp.getCdcError() != null) {
                            // The DB and params are marked FAILED before the throw, so later steps
                            // and callers see the failure.
                            EntitySyncServiceHelper.updateSchemeInfoStatus(schemeInfoResp.getCdcError(), SchemeStateEnum.FAILED.getCode(), id, null);
                            params.put(sourceRoute + EntitySyncConstants.SCHEME_STATE_SUFFIX, SchemeStateEnum.FAILED.getCode());
                            CDCError cdcError = schemeInfoResp.getCdcError();
                            logger.warn("Call add conn error,code:{},msg:{},stack:{}", cdcError.getCode(), cdcError.getMessage(),
                                    cdcError.getStacktrace());
                            // This error code lets the catch below recognise the exception and
                            // rethrow it without writing the state a second time.
                            throw new KDException(EntitySyncErrorCode.START_SCHEME_SYNC_ERROR, cdcError.getCode() + ":" + cdcError.getMessage());
                        } else {
                            //当 cdcError 为空, schemeInfo 也为空时，将scheme的状态和错误记录更新到DB中
                            String msg = " ";
                            // With neither an error nor a scheme, FAILED is stored with a
                            // single-space message.
                            EntitySyncServiceHelper.updateSchemeInfoStatus(null, SchemeStateEnum.FAILED.getCode(), id, msg);
                            params.put(sourceRoute + EntitySyncConstants.SCHEME_STATE_SUFFIX, SchemeStateEnum.FAILED.getCode());
                            throw new KDException(EntitySyncErrorCode.START_SCHEME_SYNC_ERROR, msg);
                        }
                    }
                    // RUNNING is written to the DB and to params only when the scheme id is valid.
                    EntitySyncServiceHelper.updateSchemeInfoStatus(schemeInfoResp.getCdcError(), SchemeStateEnum.RUNNING.getCode(), id, null);
                    params.put(sourceRoute + EntitySyncConstants.SCHEME_STATE_SUFFIX, SchemeStateEnum.RUNNING.getCode());
                } catch (Exception e) {
                    // KDException is thrown after the error has been recorded.
                    // we have set scheme states to failed, so add "if (e instanceof KDException)" to skip setting state again.
                    if (e instanceof KDException &&
                            ((KDException) e).getErrorCode() == EntitySyncErrorCode.START_SCHEME_SYNC_ERROR) {
                        throw e;
                    }
                    // Any other exception is recorded with its message and a call-stack text built
                    // from the trace, with 1000 passed as the limit argument; the original
                    // exception is rethrown.
                    String callStack = EntitySyncUtil.getCallStack(e.getStackTrace(), 1000);
                    EntitySyncServiceHelper.updateSchemeInfoStatus(null, SchemeStateEnum.FAILED.getCode(), id, e.getMessage() + ":" + callStack);
                    params.put(sourceRoute + EntitySyncConstants.SCHEME_STATE_SUFFIX, SchemeStateEnum.FAILED.getCode());
                    throw e;
                }
            }
        }
    }

    /**
     * Calls CDC to enable one scheme and records the outcome in the DB and params.
     */
    private void callCDCEnableScheme(Integer dbType, String schemeTaskId, long id, Map<String, Object> params, String sourceRoute) {
        try {
            SchemeInfoResp schemeInfoResp = EntitySyncServiceHelper.callCDCEnableScheme(dbType, schemeTaskId);
            // This check is stricter than the start check: any CDC error counts as a failure, even
            // when a valid scheme id comes back.
            if (schemeInfoResp.getCdcError() != null
                || schemeInfoResp.getSchemeInfo() == null
                || schemeInfoResp.getSchemeInfo().getId() == null
                || schemeInfoResp.getSchemeInfo().getId().trim().length() <= 0) {
                if(schemeInfoResp.getCdcError() != null){
                    EntitySyncServiceHelper.updateSchemeInfoStatus(schemeInfoResp.getCdcError(), SchemeStateEnum.FAILED.getCode(), id, null);
                    params.put(sourceRoute + EntitySyncConstants.SCHEME_STATE_SUFFIX, SchemeStateEnum.FAILED.getCode());
                    CDCError cdcError = schemeInfoResp.getCdcError();
                    logger.warn("Call add conn error,code:{},msg:{},stack:{}",
                            cdcError.getCode(),
                            cdcError.getMessage(),
                            cdcError.getStacktrace());
                    throw new KDException(EntitySyncErrorCode.ENABLE_SCHEME_SYNC_ERROR, cdcError.getCode() + ":" + cdcError.getMessage());
                } else {
                    // The DB receives this localized message, while the thrown exception carries a
                    // single space.
                    String msg = BosRes.get("bos-bdsync", "SchemeHanlder_2", "启用表同步异常。");
                    //当 cdcError 为空, schemeInfo 也为空时，将scheme的状态和错误记录更新到DB中
                    EntitySyncServiceHelper.updateSchemeInfoStatus(null, SchemeStateEnum.FAILED.getCode(), id, msg);
                    params.put(sourceRoute + EntitySyncConstants.SCHEME_STATE_SUFFIX, SchemeStateEnum.FAILED.getCode());
                    throw new KDException(EntitySyncErrorCode.ENABLE_SCHEME_SYNC_ERROR, " ");
                }
            }
            // ENABLED in params is what lets callCDCStartScheme start the scheme in the same pass.
            EntitySyncServiceHelper.updateSchemeInfoStatus(schemeInfoResp.getCdcError(), SchemeStateEnum.ENABLED.getCode(), id, null);
            params.put(sourceRoute + EntitySyncConstants.SCHEME_STATE_SUFFIX, SchemeStateEnum.ENABLED.getCode());
        } catch (Exception e) {
            // KDException is thrown after the error has been recorded.
            // we have set scheme states to failed, so add "if (e instanceof KDException)" to skip setting state again.
            if (e instanceof KDException &&
                    ((KDException) e).getErrorCode() == EntitySyncErrorCode.ENABLE_SCHEME_SYNC_ERROR) {
                throw e;
            }
            // Unexpected exceptions are recorded as FAILED together with their message and call
            // stack, then rethrown.
            String callStack = EntitySyncUtil.getCallStack(e.getStackTrace(), 1000);
            EntitySyncServiceHelper.updateSchemeInfoStatus(null, SchemeStateEnum.FAILED.getCode(), id, e.getMessage() + ":" + callStack);
            params.put(sourceRoute + EntitySyncConstants.SCHEME_STATE_SUFFIX, SchemeStateEnum.FAILED.getCode());
            throw e;
        }
    }

    /**
     * The add is skipped when CDC already knows a scheme for this connection task and schema, so a
     * repeated pass reuses that scheme instead of creating another.
     */
    private void callCDCAddSchemeInfo(int dbType, String route, String sourceConnTaskId,
        Map<String, Object> params, long id, String taskID) {
        if (existsSchemeInfo(dbType, route, sourceConnTaskId, params, id, taskID)) {
            return;
        }
        callCDCAddScheme(route, id, dbType, sourceConnTaskId, params);
    }

    private boolean existsSchemeInfo(int dbType, String route, String sourceConnTaskId,
        Map<String, Object> params, long id, String taskID) {
        // The schema used in the lookup comes from the route's DB configuration.
        DBConfig config = EntitySyncServiceHelper.getConfig(route);
        SchemeInfoList schemeInfoList = EntitySyncServiceHelper.callCDCQuerySchemeList(
            dbType, sourceConnTaskId, config.getSchema());

        // A null result, a null list or an empty list all mean that no scheme exists.
        if (schemeInfoList == null || schemeInfoList.getSchemeInfoList() == null
            || schemeInfoList.getSchemeInfoList().size() <= 0) {
            return false;
        }
        // Only the first listed scheme is used; any further entries are ignored.
        SchemeInfo schemeInfo = schemeInfoList.getSchemeInfoList().get(0);
        // The DB row is updated from the remote scheme, using the row's FTASKID.
        EntitySyncServiceHelper.updateSchemeInfoStatus(schemeInfoList.getCdcError(), schemeInfo, id, taskID);
        // The remote id, trimmed, and the remote state are cached so that the enable and start
        // steps act on them.
        params.put(route + EntitySyncConstants.SCHEME_TASKID_SUFFIX, schemeInfo.getId().trim());
        params.put(route + EntitySyncConstants.SCHEME_STATE_SUFFIX, schemeInfo.getState());
        return true;
    }

    /**
     * Returns the route's scheme row and caches its FTASKID; if no row exists, one is created
     * first.
     */
    private Row querySchemeInfo(String sourceRoute, Map<String, Object> params) {
        AbstractRow row = null;
        // A one-element set is used because the query and save helpers take a set of routes.
        Set<String> routeSet = new HashSet<>(2);
        routeSet.add(sourceRoute);
        try (DataSet dataSet = EntitySyncServiceHelper.querySchemeInfoByRoute(routeSet)) {
            if (dataSet.hasNext()) {
                row = (AbstractRow)dataSet.iterator().next();
                // The row is persisted while the DataSet is still open, and the DataSet is closed
                // when the try block exits.
                row = row.persist();
            }
        }
        // no scheme record yet: save one and query it again
        if (row == null) {
            EntitySyncServiceHelper.batchSaveSchemeInfo(routeSet);
            try (DataSet dataSet = EntitySyncServiceHelper.querySchemeInfoByRoute(routeSet)){
                // The second query reads the row that batchSaveSchemeInfo just created for the
                // route.
                row = (AbstractRow)dataSet.iterator().next();
                row = row.persist();
            }
        }
        String schemeTaskId = row.getString("FTASKID");
        // A stored FTASKID is cached only when it is non-blank, so enable and start can run even
        // on passes that skip the add step.
        if (schemeTaskId != null && schemeTaskId.trim().length() > 0) {
            params.put(sourceRoute + EntitySyncConstants.SCHEME_TASKID_SUFFIX, schemeTaskId);
        }
        return row;
    }

    /**
     * Asks CDC to create a scheme for the route's connection task and records the result.
     */
    private void callCDCAddScheme(String sourceRoute, long id, Integer dbType,
        String sourceRouteConnTaskId, Map<String, Object> params) {
        try {
            SchemeInfoResp schemeInfoResp = EntitySyncServiceHelper.callCDCAddScheme(
                sourceRoute, dbType, sourceRouteConnTaskId);
            // The response goes to the DB before it is checked, even when it is null or carries an
            // error.
            EntitySyncServiceHelper.updateSchemeInfo(schemeInfoResp, id, null);

            if (schemeInfoResp != null) {
                // A CDC error sets FAILED in params and throws INIT_SCHEME_ERROR, which the catch
                // below rethrows as it is.
                if (schemeInfoResp.getCdcError() != null) {
                    params.put(sourceRoute + EntitySyncConstants.SCHEME_STATE_SUFFIX, SchemeStateEnum.FAILED.getCode());
                    CDCError cdcError = schemeInfoResp.getCdcError();
                    logger.warn("Call add scheme error,code:{},msg:{},stack:{}",
                            cdcError.getCode(),
                            cdcError.getMessage(),
                            cdcError.getStacktrace());
                    throw new KDException(EntitySyncErrorCode.INIT_SCHEME_ERROR, cdcError.getCode() + ":" + cdcError.getMessage());
                } else if (schemeInfoResp.getSchemeInfo().getId() != null
                    && schemeInfoResp.getSchemeInfo().getId().trim().length() > 0) {
                    // The new id is cached and the state is set to DISABLED, so the enable step
                    // runs next in the same pass.
                    params.put(sourceRoute + EntitySyncConstants.SCHEME_TASKID_SUFFIX, schemeInfoResp.getSchemeInfo().getId().trim());
                    params.put(sourceRoute + EntitySyncConstants.SCHEME_STATE_SUFFIX, SchemeStateEnum.DISABLED.getCode());
                }
            } else {
                // A null response only marks FAILED in params and does not throw, so the later
                // steps read FAILED.
                params.put(sourceRoute + EntitySyncConstants.SCHEME_STATE_SUFFIX, SchemeStateEnum.FAILED.getCode());
            }
        } catch (Exception e) {
            // KDException is thrown after the error has been recorded.
            // we have set scheme states to failed, so add "if (e instanceof KDException)" to skip setting state again.
            if (e instanceof KDException &&
                    ((KDException) e).getErrorCode() == EntitySyncErrorCode.INIT_SCHEME_ERROR) {
                throw e;
            }
            String callStack = EntitySyncUtil.getCallStack(e.getStackTrace(), 1000);
            // Here the message and the call stack are joined with no separator, and the failure
            // goes through updateSchemeInfo rather than updateSchemeInfoStatus.
            EntitySyncServiceHelper.updateSchemeInfo(null, id, e.getMessage() + callStack);
            params.put(sourceRoute + EntitySyncConstants.SCHEME_STATE_SUFFIX, SchemeStateEnum.FAILED.getCode());
            throw e;
        }
    }
}
