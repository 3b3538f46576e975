/*
 * Makes sure the source and target routes of an entity or table sync bill each have a connection
 * record. Where the record's status calls for it, it also makes sure a connection is registered
 * with the CDC service, then passes the bill on to the next handler in the chain. For each bill it
 * loads both routes' rows, saves records for any missing route and reads them again, then checks
 * the source before the target. Task ids and the source route's database type go into the shared
 * params map under keys built from the route plus a suffix, so later handlers can read them. Any
 * exception stops the chain before the next handler runs.
 */
package kd.bos.entitysync.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.entitysync.cdc.entity.AddConInfoResp;
import kd.bos.entitysync.cdc.entity.CDCConInfo;
import kd.bos.entitysync.cdc.entity.CDCConInfoListResp;
import kd.bos.entitysync.cdc.entity.CDCError;
import kd.bos.entitysync.common.EntitySyncConstants;
import kd.bos.entitysync.common.EntitySyncErrorCode;
import kd.bos.entitysync.common.EntitySyncServiceHelper;
import kd.bos.entitysync.common.EntitySyncUtil;
import kd.bos.entitysync.task.entity.CDCConnInfoStatusEnum;
import kd.bos.entitysync.task.entity.EntitySyncBill;
import kd.bos.entitysync.task.entity.TableSyncBill;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 源和目标连接是否已建立的检查和添加
 */
public class ConnInfoHandler implements Hanlder{
    
    /**
     * Next link in the chain; it receives the same bill and the same params map after this
     * handler's checks.
     */
    private Hanlder nextHandler;
    
    private static final Log logger = LogFactory.getLog(ConnInfoHandler.class);
    
    public ConnInfoHandler() {
        // The default chain continues with SchemeHanlder.
        nextHandler = new SchemeHanlder();
    }
    
    /**
     * Lets the caller supply the next link instead of the default.
     */
    ConnInfoHandler(Hanlder nextHandler) {
        this.nextHandler = nextHandler;
    }
	
	@Override
	public void handleNormal(EntitySyncBill bill, Map<String, Object> params) {
	    // A null map is replaced by a local one so the task id entries still reach the next
	    // handler, though the caller cannot see them.
	    if(params == null) {
	        params = new HashMap<>();
	    }
		handleNormal(bill.getSourceRoute(), bill.getTargetRoute(), params);
		// Runs only if the connection checks above returned without throwing.
		nextHandler.handleNormal(bill, params);
	}

	@Override
	public void handleRetry(EntitySyncBill bill, Map<String, Object> params) {
	    if(params == null) {
            params = new HashMap<>();
        }
		// Retry differs from the normal path only in also re-adding connections whose status is
		// FAIL.
		handleRetry(bill.getSourceRoute(), bill.getTargetRoute(), params);
		nextHandler.handleRetry(bill, params);
	}

    @Override
    public void clear() {
        nextHandler.clear();
    }

    @Override
    public void handleNormal(TableSyncBill bill, Map<String, Object> params) {
        if(params == null) {
            params = new HashMap<>();
        }
        handleNormal(bill.getSourceRoute(), bill.getTargetRoute(), params);
        nextHandler.handleNormal(bill, params);
    }

    @Override
    public void handleRetry(TableSyncBill bill, Map<String, Object> params) {
        if(params == null) {
            params = new HashMap<>();
        }
        handleRetry(bill.getSourceRoute(), bill.getTargetRoute(), params);
        nextHandler.handleRetry(bill, params);
    }
	
	private Map<String, Row> queryConnInfo(String sourceRoute, String targetRoute, Map<String, Object> params) {
	    Set<String> routes = new HashSet<>(2);
        routes.add(sourceRoute);
        routes.add(targetRoute);
        // 查询源和目标的连接信息
        Map<String, Row> routeMapRow = queryConnInfo(routes, params, sourceRoute);
        // 缺少连接信息的路由，先保存连接信息
        if(routeMapRow.size() != 2) {
            // The copy keeps routes whole for the second query; removing the keys found leaves the
            // routes with no record, e.g. routes {a, b} with only a found gives {b}.
            Set<String> bakRoutes = new HashSet<>(routes);
            bakRoutes.removeAll(routeMapRow.keySet());
            // When source and target are the same route the set has one entry, so the size check
            // above is always true; this set then ends up empty, nothing is saved and the query
            // just runs again.
            if(bakRoutes.size() > 0) {
                EntitySyncServiceHelper.batchSaveConnInfo(bakRoutes);
            }
            // 再次查询
            routeMapRow = queryConnInfo(routes, params, sourceRoute);
        }
        // After the save both routes are expected to be present, because the callers read each
        // route's row without a null check.
        return routeMapRow;
    }
	
	private Map<String, Row> queryConnInfo(Set<String> routes, Map<String, Object> params, String sourceRoute) {
	    // Keyed by the FROUTE column; if the data set returns two rows for one route, the later
	    // row wins.
	    Map<String, Row> routeMapRow = new HashMap<>(8);
        // try-with-resources closes the data set even when reading a row throws.
        try(DataSet dataSet = EntitySyncServiceHelper.queryConnInfoByRoute(routes)){
            while(dataSet.hasNext()) {
                Row row = dataSet.next();
                String route = row.getString("FROUTE");
                Integer dbType = row.getInteger("FDBTYPE");
                // 防止dataset切换后，row也会改变
                routeMapRow.put(route, ((AbstractRow)row).persist());
                // Only a non-blank task id is stored, so an id already in params is kept when the
                // row has none.
                String taskId = row.getString("FTASKID");
                if(taskId != null && taskId.trim().length() > 0) {
                    // 放入taskId
                    params.put(route + EntitySyncConstants.CONN_TASKID_SUFFIX, taskId);
                }
                // 缓存源路由的dbType
                if(route.equals(sourceRoute)) {
                    // Only the source route's database type is cached, under the route plus the
                    // dbtype suffix.
                    params.put(route + EntitySyncConstants.CONN_DBTYPE_SUFFIX, dbType);
                }
            }
        }
        return routeMapRow;
	}
	
	// 如果处于准备阶段，通知CDC添加连接
	private void callCDCAddConn4Normal(String route, String connStatus, Integer dbType, Long id, boolean isSourceRoute, Map<String, Object> params) {
        // Only a PREPARE status leads to a CDC call; any other status, including null, leaves the
        // connection as it is.
        if(CDCConnInfoStatusEnum.PREPARE.getCode().equals(connStatus)) {
            callCDCAddConn(route, id, dbType, isSourceRoute, params);
        }
    }
	
	// 如果处于准备阶段或者失败阶段，通知CDC添加连接
    private void callCDCAddConn4Try(String route, String connStatus, Integer dbType, Long id, boolean isSourceRoute, Map<String, Object> params) {
        if(CDCConnInfoStatusEnum.PREPARE.getCode().equals(connStatus)
                || CDCConnInfoStatusEnum.FAIL.getCode().equals(connStatus)) {
            callCDCAddConn(route, id, dbType, isSourceRoute, params);
        }
    }
    
    /**
     * isSourceRoute decides whether the scheme's connection task id is updated as well.
     */
    private void callCDCAddConn(String route, Long id, Integer dbType, boolean isSourceRoute, Map<String, Object> params) {
        // 避免重复创建连接，先检查连接是否存在
        boolean exists = existsConnInfo(route, dbType, id, params, isSourceRoute);
        if(!exists) {
            // 通知CDC，建立连接
            callCDCAddConn0(route, id, dbType, isSourceRoute, params);
        }
    }
    
    // 检查连接是否存在
    private boolean existsConnInfo(String route, int dbType, long id, Map<String, Object> params, boolean isSourceRoute) {
        // Asks the CDC service for connections it already holds for this route and database type.
        CDCConInfoListResp resp = EntitySyncServiceHelper.callCDCQueryConnList(route, dbType);
        CDCConInfo cdcConInfo;
        if(resp.getInfoList() != null && resp.getInfoList().size() > 0) {
            // Only the first listed connection is used: its id is written to the local record
            // identified by id and into params, and no new connection is requested.
            cdcConInfo = resp.getInfoList().get(0);
            // 更新连接数据
            EntitySyncServiceHelper.updateConnInfo(null, cdcConInfo.getId(), id, null);
            if(isSourceRoute) {
                // 如果源连接，那么就更新scheme的连接ID
                EntitySyncServiceHelper.updateSchemeConnTaskId(cdcConInfo.getId(), route);
            }
            params.put(route + EntitySyncConstants.CONN_TASKID_SUFFIX, cdcConInfo.getId());
            return true;
        }else {
            return false;
        }
    }
    
    // 发起连接添加
    private void callCDCAddConn0(String route, long id, Integer dbType, boolean updateSchema, Map<String, Object> params) {
        try {
            // 通知CDC，建立连接
            AddConInfoResp resp = EntitySyncServiceHelper.callCDCAddConn(route, dbType, !updateSchema);
            // 更新连接数据
            EntitySyncServiceHelper.updateConnInfo(resp.getCdcError(), resp.getId(), id, null);
            // Success needs no error and a non-blank id, and the trimmed id goes into params. A
            // response with no error and a blank id throws nothing and stores no task id.
            if(resp.getCdcError() == null && resp.getId() != null && resp.getId().trim().length() > 0) {
                // 放入taskId
                params.put(route + EntitySyncConstants.CONN_TASKID_SUFFIX, resp.getId().trim());
                if(updateSchema) {
                    // 更新scheme的连接Id
                    EntitySyncServiceHelper.updateSchemeConnTaskId(resp.getId(), route);
                }
            }else if(resp.getCdcError() != null) {
                CDCError cdcError = resp.getCdcError();
                logger.warn("Call add conn error,code:{},msg:{},stack:{}",cdcError.getCode(), cdcError.getMessage(), cdcError.getStacktrace());
                // This throw is caught by the handler below, which records it on the connection
                // record and throws it on.
                throw new KDException(EntitySyncErrorCode.ADD_CONNECTION_ERROR, cdcError.getCode() + ":" + cdcError.getMessage());
            }
        }catch (Exception e) {
            // The failure text is the exception message plus its call stack. It is stored on the
            // connection record before rethrowing, so the failure also reaches the caller of the
            // chain.
            String callStack = EntitySyncUtil.getCallStack(e.getStackTrace(), 1000);
            EntitySyncServiceHelper.updateConnInfo(null, null, id, e.getMessage() + callStack);
            throw e;
        }
    }
    
    /**
     * Checks the source route first and then the target, using each row's FSTATUS, FDBTYPE and
     * FID. An exception from the source check means the target is not checked.
     */
    private void handleNormal(String sourceRoute, String targetRoute, Map<String, Object> params) {
        Map<String, Row> rowMap = queryConnInfo(sourceRoute, targetRoute, params);
        // 检查源路由连接
        Row row = rowMap.get(sourceRoute);
        String connStatus = row.getString("FSTATUS");
        Integer dbType = row.getInteger("FDBTYPE");
        Long id = row.getLong("FID");
        callCDCAddConn4Normal(sourceRoute, connStatus, dbType, id, true, params);
        // 检查目标路由连接
        row = rowMap.get(targetRoute);
        connStatus = row.getString("FSTATUS");
        dbType = row.getInteger("FDBTYPE");
        id = row.getLong("FID");
        callCDCAddConn4Normal(targetRoute, connStatus, dbType, id, false, params);
    }
    
    /**
     * Same steps as the normal check, but connections in FAIL status are also added again.
     */
    private void handleRetry(String sourceRoute, String targetRoute, Map<String, Object> params) {
        Map<String, Row> rowMap = queryConnInfo(sourceRoute, targetRoute, params);
        // 检查源路由连接
        Row row = rowMap.get(sourceRoute);
        String connStatus = row.getString("FSTATUS");
        Integer dbType = row.getInteger("FDBTYPE");
        Long id = row.getLong("FID");
        callCDCAddConn4Try(sourceRoute, connStatus, dbType, id, true, params);
        // 检查目标路由连接
        row = rowMap.get(targetRoute);
        connStatus = row.getString("FSTATUS");
        dbType = row.getInteger("FDBTYPE");
        id = row.getLong("FID");
        callCDCAddConn4Try(targetRoute, connStatus, dbType, id, false, params);
    }

}
