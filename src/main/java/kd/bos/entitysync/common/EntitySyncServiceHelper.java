/*
 * Keeps the bookkeeping for change-data-capture (CDC) synchronisation between database routes, and
 * calls the CDC service that does the copying. The callCDC* methods use getConfig to find the
 * writable DBConfig of a route, fill a request object and send it to the CDCSyncService picked by
 * database type; they return the response without storing it. The other methods read and write the
 * connection, scheme, entity-sync and table-sync tables on the "sys" route. Error text is cut to
 * EntitySyncUtil.getErrMsgLength(), and a missing message becomes a single space. addScheme copies
 * each route's connection task id when it exists, so addConn and the connection update should run
 * first.
 */
package kd.bos.entitysync.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.datasource.DBConfig;
import kd.bos.encrypt.Encrypters;
import kd.bos.entitysync.cdc.entity.AddConInfoReq;
import kd.bos.entitysync.cdc.entity.AddConInfoResp;
import kd.bos.entitysync.cdc.entity.BatchTableSyncReq;
import kd.bos.entitysync.cdc.entity.CDCConInfo;
import kd.bos.entitysync.cdc.entity.CDCConInfoListResp;
import kd.bos.entitysync.cdc.entity.CDCConInfoReq;
import kd.bos.entitysync.cdc.entity.CDCError;
import kd.bos.entitysync.cdc.entity.InitSchemeListenReq;
import kd.bos.entitysync.cdc.entity.SchemeInfo;
import kd.bos.entitysync.cdc.entity.SchemeInfoList;
import kd.bos.entitysync.cdc.entity.SchemeInfoResp;
import kd.bos.entitysync.cdc.entity.TableStatusListResp;
import kd.bos.entitysync.cdc.entity.TableSyncReq;
import kd.bos.entitysync.cdc.entity.TableSyncResp;
import kd.bos.entitysync.cdc.entity.TableSyncStatusListReq;
import kd.bos.entitysync.cdc.service.CDCSyncService;
import kd.bos.entitysync.cdc.service.CDCSyncServiceFactory;
import kd.bos.entitysync.cdc.util.CDCUtil;
import kd.bos.entitysync.task.EntityScanPrepareTask;
import kd.bos.entitysync.task.entity.CDCConnInfoStatusEnum;
import kd.bos.entitysync.task.entity.EntitySyncEntry;
import kd.bos.entitysync.task.entity.SchemeStateEnum;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Every member is static and no field changes after class initialisation. Every SQL statement here
 * runs against the SYS route.
 */
public class EntitySyncServiceHelper {
    /**
     * The logger is registered under EntityScanPrepareTask, so warnings from this helper appear
     * under that task's log category.
     */
    private static final Log logger = LogFactory.getLog(EntityScanPrepareTask.class);
    /**
     * The %s is always formatted with an empty string. SqlBuilder.appendIn then adds the FROUTE IN
     * (...) condition directly after "where".
     */
    private static final String QUERY_CONNINFO = "select FID,FROUTE,FTASKID,FDBTYPE,FSTATUS,FCREATETIME from T_CBS_CDC_CONNINFO where %s ";
    private static final String INSERT_CONNINFO = "insert into T_CBS_CDC_CONNINFO (FID,FROUTE,FDBTYPE,FSTATUS,FCREATETIME,FUPDATETIME) values(?,?,?,?,?,?)";
    /**
     * The %s takes extra ", COLUMN = ?" fragments. Their placeholders sit between FUPDATETIME and
     * fid, so parameter arrays must be ordered status, time, extra values, id.
     */
    private static final String UPDATE_CONNINFO = "update T_CBS_CDC_CONNINFO set FSTATUS = ?,FUPDATETIME = ? %s where fid = ?";
    private static final String QUERY_SCHEMEINFO = "select FID,FROUTE,FCONNTASKID,FTASKID,FDBTYPE,FSTATE,FCREATETIME,FENABLEFAIL from T_CBS_CDC_SCHEMAINFO where %s ";
    private static final String INSERT_SCHEMEINFO = "insert into T_CBS_CDC_SCHEMAINFO (FID,FROUTE,FCONNTASKID,FDBTYPE,FSTATE,FCREATETIME,FUPDATETIME) values(?,?,?,?,?,?,?)";
    /**
     * Parameter order is update time, then the values of whatever fragment fills %s, then the row
     * id last.
     */
    private static final String UPDATE_SCHEMEINFO = "update T_CBS_CDC_SCHEMAINFO set FUPDATETIME = ? %s where fid = ?";
    /**
     * This matches by route rather than id, so it changes every scheme row recorded for that
     * route.
     */
    private static final String UPDATE_SCHEMECONNTASKID = "update T_CBS_CDC_SCHEMAINFO set FUPDATETIME = ?,FCONNTASKID = ?  where FROUTE = ?";
    private static final String UPDATE_SCHEMETASKID = "update T_CBS_CDC_SCHEMAINFO set FUPDATETIME = ?,FTASKID = ?  where fid = ?";
    /**
     * Parameter order is update time, sync status, any values from the %s fragment, then the bill
     * id.
     */
    private static final String UPDATE_ENTITYSYNC = "update t_cbs_entitysyncconfig set FUPDATETIME = ?,fsyncstatus = ? %s where fid = ?";
    /**
     * fid matches every table row of one entity-sync bill, which makes this a bulk update of the
     * bill's entries. The BYENTRYID statement below targets a single row.
     */
    private static final String UPDATE_ENTITYSYNC_ENTRY_BYID = "update t_cbs_entitysynctable set ftablesyncstatus = ? %s where fid = ?";
    private static final String UPDATE_ENTITYSYNC_ENTRY_BYENTRYID = "update t_cbs_entitysynctable set ftablesyncstatus = ?,ftaskid = ?,ffailmsg = ? where fentryid = ?";
    /**
     * Returns one status per table entry of the bill; updateBill aggregates these into the bill's
     * overall status.
     */
    private static final String QUERY_ENTITYSYNC_ENTRY_BYID = "select ftablesyncstatus from t_cbs_entitysynctable where fid =?";
    private static final DBRoute SYS = DBRoute.of("sys");
    private static final String UPDATE_TABLESYNC = "update t_cbs_tablesyncconfig set FUPDATETIME = ?,fsyncstatus = ? %s where fid = ?";
    /**
     * Only enabled configurations are returned, whatever their current sync status.
     */
    private static final String QUERY_ENTITYSYNC_CONFIG = "select fid,fentitynumber,ftargetroute,fsyncstatus,fignorefail from t_cbs_entitysyncconfig where fenable='1'";

    /**
     * Registers a database connection with the CDC service. The name is accountId_DBTYPE_route,
     * for example acct_MYSQL_erp for route "erp". The remark is accountId_schema. The host, port
     * and schema come from the route's writable config. Credentials are the tenant-level CDC user
     * and password from CDCUtil, not the route's own login.
     */
    public static AddConInfoResp callCDCAddConn(String route, int dbtype, boolean isTargetRoute) {
        RequestContext context = RequestContext.get();
        String tenantId = context.getTenantId();
        DBConfig config = getConfig(route);
        CDCSyncService cdcService = CDCSyncServiceFactory.getCDCService(dbtype);
        AddConInfoReq conInfoReq = new AddConInfoReq();
        String schema = config.getSchema();
        String remark = context.getAccountId() + "_" + schema;
        String name = context.getAccountId() + "_" + config.getDBType().name() + "_" + route;
        conInfoReq.setName(name);
        conInfoReq.setRemark(remark);
        conInfoReq.setSqlDataBase(schema);
        // The read-only flag is set explicitly only for target routes, which must accept writes.
        // Source routes keep whatever AddConInfoReq defaults to.
        if (isTargetRoute) {
            conInfoReq.setReadOnly(false);
        }

        conInfoReq.setServerName(config.getIp());
        conInfoReq.setServerPort(config.getPort());
        String cdcdbUser = CDCUtil.getCDCDBUser(tenantId);
        String cdcdbp = CDCUtil.getCDCDBP(tenantId);
        conInfoReq.setUserName(cdcdbUser);
        // The stored password is encoded, so it is decoded before being sent in the request.
        conInfoReq.setPwd(Encrypters.decode(cdcdbp));
        return cdcService.addDBConnectionInfo(conInfoReq);
    }

    /**
     * Looks up connections already registered with the CDC service for this route's server, port
     * and schema. The caller can then reuse one instead of adding a duplicate.
     */
    public static CDCConInfoListResp callCDCQueryConnList(String route, int dbtype) {
        DBConfig config = getConfig(route);
        CDCSyncService cdcService = CDCSyncServiceFactory.getCDCService(dbtype);
        CDCConInfo cdcConInfo = new CDCConInfo();
        cdcConInfo.setServerName(config.getIp());
        cdcConInfo.setServerPort(config.getPort());
        cdcConInfo.setSqlDataBase(config.getSchema());
        CDCConInfoReq req = new CDCConInfoReq(cdcConInfo);
        return cdcService.queryDBConnectionInfoList(req);
    }

    /**
     * Creates a scheme that listens on the source connection identified by connTaskId, the task id
     * the CDC service returned for that connection. The title follows the same
     * accountId_DBTYPE_route format as the connection name, and callCDCQuerySchemeList can filter
     * by that title.
     */
    public static SchemeInfoResp callCDCAddScheme(String route, Integer dbType, String connTaskId) {
        CDCSyncService cdcService = CDCSyncServiceFactory.getCDCService(dbType);
        InitSchemeListenReq req = new InitSchemeListenReq();
        DBConfig config = getConfig(route);
        RequestContext context = RequestContext.get();
        String title = context.getAccountId() + "_" + config.getDBType().name() + "_" + route;
        req.setRemark(config.getSchema());
        req.setTitle(title);
        // The log mode comes from EntitySyncUtil configuration rather than the route.
        req.setLogMode(EntitySyncUtil.getLogMode());
        req.setSrcDB(connTaskId);
        return cdcService.initSchemeInfo(req);
    }

    /**
     * Lists the schemes owned by a source connection task id, narrowed by title.
     */
    public static SchemeInfoList callCDCQuerySchemeList(Integer dbType, String sourceConnTaskId, String title) {
        CDCSyncService cdcService = CDCSyncServiceFactory.getCDCService(dbType);
        return cdcService.querySchemeInfoListBySrcDB(sourceConnTaskId, title);
    }

    public static SchemeInfoResp callCDCQuerySchemeById(Integer dbType, String taskId) {
        CDCSyncService cdcService = CDCSyncServiceFactory.getCDCService(dbType);
        return cdcService.querySchemeInfoById(taskId);
    }

    /**
     * Enabling and starting are separate CDC calls, both keyed by the scheme task id stored in
     * FTASKID of the scheme row.
     */
    public static SchemeInfoResp callCDCEnableScheme(Integer dbType, String taskId) {
        CDCSyncService cdcService = CDCSyncServiceFactory.getCDCService(dbType);
        return cdcService.enableShemeListen(taskId);
    }

    public static SchemeInfoResp callCDCStartScheme(Integer dbType, String taskId) {
        CDCSyncService cdcService = CDCSyncServiceFactory.getCDCService(dbType);
        return cdcService.startShemeListen(taskId);
    }

    /**
     * Asks the CDC service to sync several tables at once. Owner is the source scheme's task id
     * and tarDB is the target connection's task id. The tables are passed as a single string
     * exactly as the caller formats it.
     */
    public static TableSyncResp callCDCBatchTableSync(Integer dbType, String sourceSchemeTaskId, String targetConnTaskId, String tables, String route) {
        CDCSyncService cdcService = CDCSyncServiceFactory.getCDCService(dbType);
        BatchTableSyncReq req = new BatchTableSyncReq();
        req.setOwner(sourceSchemeTaskId);
        req.setTarDB(targetConnTaskId);
        req.setCandidateTables(tables);
        DBConfig config = getConfig(route);
        // The table group is the schema of the given route's writable config, resolved through
        // getConfig.
        req.setTableGroup(config.getSchema());
        return cdcService.batchInitTableSync(req);
    }

    /**
     * Builds the same request as callCDCTableAppendSync. The two differ only in calling
     * initTableSync rather than appendTableSync.
     */
    public static TableSyncResp callCDCTableSync(Integer dbType, String sourceSchemeTaskId, String targetConnTaskId, String table, String route) {
        CDCSyncService cdcService = CDCSyncServiceFactory.getCDCService(dbType);
        TableSyncReq req = new TableSyncReq();
        req.setOwner(sourceSchemeTaskId);
        req.setTarDB(targetConnTaskId);
        req.setTableName(table);
        DBConfig config = getConfig(route);
        req.setTableGroup(config.getSchema());
        return cdcService.initTableSync(req);
    }

    /**
     * Same request shape as callCDCTableSync, but sent through appendTableSync.
     */
    public static TableSyncResp callCDCTableAppendSync(Integer dbType, String sourceSchemeTaskId, String targetConnTaskId, String table, String route) {
        CDCSyncService cdcService = CDCSyncServiceFactory.getCDCService(dbType);
        TableSyncReq req = new TableSyncReq();
        req.setOwner(sourceSchemeTaskId);
        req.setTarDB(targetConnTaskId);
        req.setTableName(table);
        DBConfig config = getConfig(route);
        req.setTableGroup(config.getSchema());
        return cdcService.appendTableSync(req);
    }

    /**
     * Pages are fixed at 50 entries. A caller that needs every table status must request pageNo
     * values in turn until the response runs out.
     */
    public static TableStatusListResp callCDCQueryTableStatusList(Integer dbType, String sourceSchemeTaskId, String targetConnTaskId, int pageNo) {
        CDCSyncService cdcService = CDCSyncServiceFactory.getCDCService(dbType);
        TableSyncStatusListReq req = new TableSyncStatusListReq();
        req.setOwner(sourceSchemeTaskId);
        req.setTarDB(targetConnTaskId);
        req.setPageSize(50);
        req.setPage(pageNo);
        return cdcService.queryTableSyncStatusList(req);
    }

    /**
     * Marks every table entry of the bill as FAILED and stores the message. With a limit of 200, a
     * 500-character message keeps its first 200 characters. A null message is stored as a single
     * space. The result of DB.execute is returned without throwing.
     */
    public static boolean updateTableFail(long billId, String errorMsg) {
        int errMsgLength = EntitySyncUtil.getErrMsgLength();
        String error = errorMsg;
        if (errorMsg == null) {
            error = " ";
        }

        if (errorMsg != null && errorMsg.length() > errMsgLength) {
            error = errorMsg.substring(0, errMsgLength);
        }

        String updateEntrySql = String.format(UPDATE_ENTITYSYNC_ENTRY_BYID, ",ffailmsg = ? ");
        Object[] updateEntryParams = new Object[]{SyncStatusEnum.FAILED.getStatus(), error, billId};
        return DB.execute(SYS, updateEntrySql, updateEntryParams);
    }

    /**
     * Recomputes a bill's overall status from its table entries and writes it to
     * t_cbs_entitysyncconfig. Entries whose status is none of FAILED, RUNNING or FINISHED only
     * raise the total count, which steers the result toward PREPARE.
     */
    public static void updateBill(String errorMsg, long billId, Boolean isFromTask) {
        Date date = new Date();
        String sql = null;
        Object[] params = null;
        int count = 0;
        int failCount = 0;
        int runningCount = 0;
        int successCount = 0;
        DataSet dataSet = DB.queryDataSet("updateTableSyncStatus", SYS, QUERY_ENTITYSYNC_ENTRY_BYID, new Object[]{billId});

        // This try/catch works like try-with-resources. On a failure the DataSet is closed, any
        // close error is attached as suppressed, and the original error is rethrown. The normal
        // path closes the DataSet after the loop.
        try {
            while (dataSet.hasNext()) {
                ++count;
                Row row = dataSet.next();
                String tableStatus = row.getString("ftablesyncstatus");
                if (SyncStatusEnum.FAILED.getStatus().equals(tableStatus)) {
                    ++failCount;
                } else if (SyncStatusEnum.RUNNING.getStatus().equals(tableStatus)) {
                    ++runningCount;
                } else if (SyncStatusEnum.FINISHED.getStatus().equals(tableStatus)) {
                    ++successCount;
                }
            }
        } catch (Throwable e) {
            if (dataSet != null) {
                try {
                    dataSet.close();
                } catch (Throwable closeError) {
                    e.addSuppressed(closeError);
                }
            }

            throw e;
        }

        if (dataSet != null) {
            dataSet.close();
        }

        // The default statement also sets ferrormsg, so the non-failed branches clear the message
        // with a single space.
        sql = String.format(UPDATE_ENTITYSYNC, ",ferrormsg = ? ");
        boolean finished = false;
        // Any failed entry makes the bill FAILED. For example, 1 failed, 3 running and 2 finished
        // still gives FAILED.
        if (failCount > 0) {
            int errMsgLength = EntitySyncUtil.getErrMsgLength();
            if (errorMsg != null && errorMsg.length() > errMsgLength) {
                errorMsg = errorMsg.substring(0, errMsgLength);
            } else if (errorMsg == null) {
                errorMsg = " ";
            }

            // The retry counter goes up only when the call is flagged as coming from a task; a
            // null flag counts as false.
            if (isFromTask != null && isFromTask) {
                sql = String.format(UPDATE_ENTITYSYNC, ",ferrormsg = ?,fretrycount = fretrycount + 1 ");
            }

            params = new Object[]{date, SyncStatusEnum.FAILED.getStatus(), errorMsg, billId};
        } else if (runningCount > 0 && (runningCount == count || runningCount == count - successCount)) {
            params = new Object[]{date, SyncStatusEnum.RUNNING.getStatus(), " ", billId};
        } else if (successCount == count) {
            params = new Object[]{date, SyncStatusEnum.FINISHED.getStatus(), " ", billId};
            finished = true;
        } else {
            params = new Object[]{date, SyncStatusEnum.PREPARE.getStatus(), " ", billId};
        }

        if (sql != null) {
            boolean execute = DB.execute(SYS, sql, params);
            // The distributed version cache is cleared only when the update ran and the bill
            // reached FINISHED.
            if (execute && finished) {
                EntitySyncUtil.clearDistributeVersion();
            }
        }

    }

    /**
     * Inserts one PREPARE connection row per route, with a fresh long id and the DB type of the
     * route's writable config. Creation and update times use the same timestamp. A mismatch
     * between the number of batch results and the number of routes raises INERT_CONNECTION_ERROR.
     */
    public static boolean batchSaveConnInfo(Set<String> routes) {
        Date date = new Date();
        List<Object[]> paramList = new ArrayList<>(2);
        Iterator<String> routeIterator = routes.iterator();

        while (routeIterator.hasNext()) {
            String route = routeIterator.next();
            DBConfig config = getConfig(route);
            Object[] params = new Object[]{ID.genLongId(), route, config.getDBType().getValue(), CDCConnInfoStatusEnum.PREPARE.getCode(), date, date};
            paramList.add(params);
        }

        int[] count = DB.executeBatch(SYS, INSERT_CONNINFO, paramList);
        // This compares the number of statement results, not the number of affected rows.
        if (count.length != routes.size()) {
            throw new KDException(EntitySyncErrorCode.INERT_CONNECTION_ERROR, "Save T_CBS_CDC_CONNINFO error!");
        } else {
            return true;
        }
    }

    /**
     * Records the outcome of a CDC connection call on a connection row. A CDC error takes
     * precedence and sets FAIL with its code and message. Otherwise a non-blank taskId sets
     * SUCCESS, stores the task id and clears the message. Otherwise the row becomes FAIL with
     * errorMsg. A false DB.execute result raises UPDATE_CONNECTION_ERROR.
     */
    public static void updateConnInfo(CDCError cdcError, String taskId, long id, String errorMsg) {
        int errMsgLength = EntitySyncUtil.getErrMsgLength();
        if (errorMsg != null && errorMsg.length() > errMsgLength) {
            errorMsg = errorMsg.substring(0, errMsgLength);
        }

        Date date = new Date();
        String sql = null;
        Object[] params = null;
        if (cdcError != null) {
            String message = cdcError.getMessage();
            if (message != null) {
                if (message.length() > errMsgLength) {
                    message = message.substring(0, errMsgLength);
                }
            } else {
                message = " ";
            }

            sql = String.format(UPDATE_CONNINFO, ",FERRORCODE = ?,FERRORMSG = ? ");
            params = new Object[]{CDCConnInfoStatusEnum.FAIL.getCode(), date, cdcError.getCode() == null ? " " : cdcError.getCode(), message, id};
            // The warning logs the untruncated code and message, while the row stores the
            // truncated text.
            logger.warn("Call CDC addConnectionInfo error,erroCode:{},erroMsg:{}", cdcError.getCode(), cdcError.getMessage());
        } else if (taskId != null && taskId.trim().length() > 0) {
            sql = String.format(UPDATE_CONNINFO, ",FTASKID = ?,FERRORMSG = ? ");
            params = new Object[]{CDCConnInfoStatusEnum.SUCCESS.getCode(), date, taskId, " ", id};
        } else {
            sql = String.format(UPDATE_CONNINFO, ",FERRORMSG = ? ");
            params = new Object[]{CDCConnInfoStatusEnum.FAIL.getCode(), date, errorMsg == null ? " " : errorMsg, id};
        }

        boolean execute = DB.execute(SYS, sql, params);
        if (!execute) {
            throw new KDException(EntitySyncErrorCode.UPDATE_CONNECTION_ERROR, "Update T_CBS_CDC_CONNINFO error!");
        }
    }

    /**
     * Unlike updateConnInfo, a non-null errorMsg wins over cdcError here and is stored with the
     * given status. Only when errorMsg is null does a CDC error write its code and message and set
     * fenablefail to '1'. When both are null, the message is cleared.
     */
    public static void updateSchemeInfoStatus(CDCError cdcError, String status, long id, String errorMsg) {
        int errMsgLength = EntitySyncUtil.getErrMsgLength();
        if (errorMsg != null && errorMsg.length() > errMsgLength) {
            errorMsg = errorMsg.substring(0, errMsgLength);
        }

        Date date = new Date();
        String sql = null;
        Object[] params = null;
        if (errorMsg == null) {
            if (cdcError != null) {
                String message = cdcError.getMessage();
                if (message != null) {
                    if (message.length() > errMsgLength) {
                        message = message.substring(0, errMsgLength);
                    }
                } else {
                    message = " ";
                }

                sql = String.format(UPDATE_SCHEMEINFO, ",FSTATE = ?,FERRORCODE = ?,FERRORMSG = ?,fenablefail = '1' ");
                params = new Object[]{date, status, cdcError.getCode() == null ? " " : cdcError.getCode(), message, id};
                logger.warn("Call CDC addSchemeInfo error,erroCode:{},erroMsg:{}", cdcError.getCode(), cdcError.getMessage());
            } else {
                sql = String.format(UPDATE_SCHEMEINFO, ",FSTATE = ?,FERRORMSG = ? ");
                params = new Object[]{date, status, " ", id};
            }
        } else {
            sql = String.format(UPDATE_SCHEMEINFO, ",FSTATE = ? ,FERRORMSG = ? ");
            params = new Object[]{date, status, errorMsg == null ? " " : errorMsg, id};
        }

        boolean execute = DB.execute(SYS, sql, params);
        if (!execute) {
            throw new KDException(EntitySyncErrorCode.UPDATE_SCHEMEINFO_ERROR, "Update T_CBS_CDC_SCHEMAINFO error!");
        }
    }

    /**
     * schemeInfo must be non-null in every branch, because its state is read even when a CDC error
     * is passed. A non-blank taskId means the row already holds its task id, so only the state is
     * updated. A blank taskId copies schemeInfo.getId() into FTASKID.
     */
    public static void updateSchemeInfoStatus(CDCError cdcError, SchemeInfo schemeInfo, long id, String taskId) {
        int errMsgLength = EntitySyncUtil.getErrMsgLength();
        Date date = new Date();
        String sql = null;
        Object[] params = null;
        String message;
        if (cdcError != null) {
            message = cdcError.getMessage();
            if (message != null) {
                if (message.length() > errMsgLength) {
                    message = message.substring(0, errMsgLength);
                }
            } else {
                message = " ";
            }

            sql = String.format(UPDATE_SCHEMEINFO, ",FSTATE = ?,FERRORCODE = ?,FERRORMSG = ?,fenablefail = '1' ");
            params = new Object[]{date, schemeInfo.getState(), cdcError.getCode() == null ? " " : cdcError.getCode(), message, id};
            logger.warn("Call CDC addSchemeInfo error,erroCode:{},erroMsg:{}", cdcError.getCode(), cdcError.getMessage());
        } else if (taskId != null && taskId.trim().length() > 0) {
            sql = String.format(UPDATE_SCHEMEINFO, ",FSTATE = ?,FERRORMSG = ? ");
            params = new Object[]{date, schemeInfo.getState(), " ", id};
        } else {
            sql = String.format(UPDATE_SCHEMEINFO, ",FTASKID = ? ,FSTATE = ?,FERRORMSG = ? ");
            params = new Object[]{date, schemeInfo.getId(), schemeInfo.getState(), " ", id};
        }

        boolean execute = DB.execute(SYS, sql, params);
        if (!execute) {
            throw new KDException(EntitySyncErrorCode.UPDATE_SCHEMEINFO_ERROR, "Update T_CBS_CDC_SCHEMAINFO error!");
        }
    }

    /**
     * Applies a scheme response to a scheme row. A null response marks the row FAILED with
     * errorMsg. A response carrying an error marks it FAILED with the CDC code and message but,
     * unlike updateSchemeInfoStatus, does not set fenablefail. Otherwise the row takes the
     * scheme's state and id, so getSchemeInfo() must be non-null.
     */
    public static void updateSchemeInfo(SchemeInfoResp resp, long id, String errorMsg) {
        int errMsgLength = EntitySyncUtil.getErrMsgLength();
        if (errorMsg != null && errorMsg.length() > errMsgLength) {
            errorMsg = errorMsg.substring(0, errMsgLength);
        }

        Date date = new Date();
        String sql = null;
        Object[] params = null;
        if (resp != null) {
            String message;
            CDCError cdcError;
            if (resp.getCdcError() != null) {
                cdcError = resp.getCdcError();
                message = cdcError.getMessage();
                if (message != null) {
                    if (message.length() > errMsgLength) {
                        message = message.substring(0, errMsgLength);
                    }
                } else {
                    message = " ";
                }

                sql = String.format(UPDATE_SCHEMEINFO, ",FSTATE = ?,FERRORCODE = ?,FERRORMSG = ? ");
                params = new Object[]{date, SchemeStateEnum.FAILED.getCode(), cdcError.getCode() == null ? " " : cdcError.getCode(), message, id};
                logger.warn("Call CDC addSchemeInfo error,erroCode:{},erroMsg:{}", cdcError.getCode(), cdcError.getMessage());
            } else {
                sql = String.format(UPDATE_SCHEMEINFO, ",FSTATE = ?,FTASKID = ? ");
                // A scheme without a reported state is stored as DISABLED.
                params = new Object[]{date, resp.getSchemeInfo().getState() == null ? SchemeStateEnum.DISABLED.getCode() : resp.getSchemeInfo().getState(), resp.getSchemeInfo().getId(), id};
            }
        } else {
            sql = String.format(UPDATE_SCHEMEINFO, ",FERRORMSG = ?,FSTATE = ? ");
            params = new Object[]{date, errorMsg == null ? " " : errorMsg, SchemeStateEnum.FAILED.getCode(), id};
        }

        boolean execute = DB.execute(SYS, sql, params);
        if (!execute) {
            throw new KDException(EntitySyncErrorCode.UPDATE_SCHEMEINFO_ERROR, "Update T_CBS_CDC_SCHEMAINFO error!");
        }
    }

    /**
     * Updates the connection task id on every scheme row of the route. A false result only logs a
     * warning, whereas updateSchemeTaskId throws in the same case.
     */
    public static void updateSchemeConnTaskId(String connTaskId, String route) {
        Object[] params = new Object[]{new Date(), connTaskId, route};
        boolean execute = DB.execute(SYS, UPDATE_SCHEMECONNTASKID, params);
        if (!execute) {
            logger.warn("Record not exists! connTaskId:{},route:{}", connTaskId, route);
        }

    }

    public static void updateSchemeTaskId(String taskId, long id) {
        Object[] params = new Object[]{new Date(), taskId, id};
        boolean execute = DB.execute(SYS, UPDATE_SCHEMETASKID, params);
        if (!execute) {
            throw new KDException(EntitySyncErrorCode.UPDATE_SCHEMEINFO_ERROR, "Update T_CBS_CDC_SCHEMAINFO error!");
        }
    }

    /**
     * A null or empty list returns true without touching the database. Otherwise each entry
     * becomes one batched update by entry id, and a null fail message is stored as a space.
     */
    public static boolean updateTableEntry(List<EntitySyncEntry> entryList) {
        if (entryList != null && entryList.size() != 0) {
            List<Object[]> paramsList = new ArrayList<>(8);

            Object[] param;
            // The for-update clause adds each param array after the loop body has filled it.
            for (Iterator<EntitySyncEntry> entryIterator = entryList.iterator(); entryIterator.hasNext(); paramsList.add(param)) {
                EntitySyncEntry entry = entryIterator.next();
                param = new Object[4];
                param[0] = entry.getTableSyncStatus();
                param[1] = entry.getTaskID();
                param[2] = entry.getFailMsg() == null ? " " : entry.getFailMsg();
                param[3] = entry.getEntryId();
            }

            int[] count = DB.executeBatch(SYS, UPDATE_ENTITYSYNC_ENTRY_BYENTRYID, paramsList);
            // True when the batch produced one result per entry; affected-row counts are not
            // checked.
            return count.length == entryList.size();
        } else {
            return true;
        }
    }

    /**
     * Writes an explicit status to a bill. When errorMsg is null, ferrormsg is set to the literal
     * ' ' in the SQL, so params has three values instead of four. Whether the retry counter
     * increments and whether the distributed cache is cleared are left to the caller.
     */
    public static void updateBill(String status, String errorMsg, long id, boolean updateRetryCount, boolean removeCache) {
        int errMsgLength = EntitySyncUtil.getErrMsgLength();
        if (errorMsg != null && errorMsg.length() > errMsgLength) {
            errorMsg = errorMsg.substring(0, errMsgLength);
        }

        Date date = new Date();
        String sql = null;
        Object[] params = null;
        if (errorMsg != null) {
            if (errorMsg.length() > errMsgLength) {
                errorMsg = errorMsg.substring(0, errMsgLength);
            }

            if (updateRetryCount) {
                sql = String.format(UPDATE_ENTITYSYNC, ",ferrormsg = ?,fretrycount = fretrycount + 1  ");
            } else {
                sql = String.format(UPDATE_ENTITYSYNC, ",ferrormsg = ? ");
            }

            // The parameters match the four placeholders: update time, status, message, bill id.
            params = new Object[]{date, status, errorMsg, id};
        } else {
            if (updateRetryCount) {
                sql = String.format(UPDATE_ENTITYSYNC, ",ferrormsg = ' ',fretrycount = fretrycount + 1 ");
            } else {
                sql = String.format(UPDATE_ENTITYSYNC, ",ferrormsg = ' ' ");
            }

            params = new Object[]{date, status, id};
        }

        boolean execute = DB.execute(SYS, sql, params);
        if (execute && removeCache) {
            EntitySyncUtil.clearDistributeVersion();
        }

    }

    /**
     * The caller owns the returned DataSet and must close it, as addScheme does.
     */
    public static DataSet querySchemeInfoByRoute(Collection<String> routes) {
        SqlBuilder builder = new SqlBuilder();
        builder.append(String.format(QUERY_SCHEMEINFO, ""), new Object[0]).appendIn("FROUTE", routes.toArray(new Object[routes.size()]));
        return DB.queryDataSet("EntityServiceHelper", SYS, builder);
    }

    /**
     * Inserts a PREPARE scheme row for every given route. Each row copies FTASKID and FDBTYPE from
     * that route's connection row. When no connection row exists, the task id is stored as a space
     * and the DB type comes from getConfig. The caller should pass only routes without scheme
     * rows, as addScheme does.
     */
    public static boolean batchSaveSchemeInfo(Set<String> routes) {
        SqlBuilder builder = new SqlBuilder();
        builder.append(String.format(QUERY_CONNINFO, ""), new Object[0]).appendIn("FROUTE", routes.toArray(new Object[routes.size()]));
        Map<String, String> routeTaskId = new HashMap<>(2);
        Map<String, Integer> routeDBType = new HashMap<>(2);
        DataSet dataSet = DB.queryDataSet("EntityServiceHelper", SYS, builder);

        Row row;
        String taskId;
        String route;
        Integer dbType;
        try {
            while (dataSet.hasNext()) {
                row = dataSet.next();
                taskId = row.getString("FTASKID");
                route = row.getString("FROUTE");
                dbType = row.getInteger("FDBTYPE");
                // If a route has several connection rows, the last one read overwrites the earlier
                // ones in both maps.
                routeTaskId.put(route, taskId);
                routeDBType.put(route, dbType);
            }
        } catch (Throwable e) {
            if (dataSet != null) {
                try {
                    dataSet.close();
                } catch (Throwable closeError) {
                    e.addSuppressed(closeError);
                }
            }

            throw e;
        }

        if (dataSet != null) {
            dataSet.close();
        }

        List<Object[]> paramList = new ArrayList<>(8);
        Date date = new Date();
        Iterator<String> routeIterator = routes.iterator();

        // The outer loop runs only once: after the routes are consumed, it either throws or
        // returns.
        while (true) {
            while (routeIterator.hasNext()) {
                route = routeIterator.next();
                DBConfig config = getConfig(route);
                taskId = routeTaskId.get(route);
                dbType = routeDBType.get(route);
                if (dbType == null) {
                    dbType = config.getDBType().getValue();
                }

                Object[] param = new Object[]{ID.genLongId(), route, taskId == null ? " " : taskId, dbType, SchemeStateEnum.PREPARE.getCode(), date, date};
                paramList.add(param);
            }

            int[] count = DB.executeBatch(SYS, INSERT_SCHEMEINFO, paramList);
            // A mismatch between the number of batch results and the number of routes raises
            // INSERT_SCHEMEINFO_ERROR.
            if (count.length != routes.size()) {
                throw new KDException(EntitySyncErrorCode.INSERT_SCHEMEINFO_ERROR, "Save T_CBS_CDC_SCHEMAINFO error!");
            }

            return true;
        }
    }

    /**
     * The caller owns the returned DataSet and must close it, as addConn does.
     */
    public static DataSet queryConnInfoByRoute(Collection<String> routeKey) {
        SqlBuilder builder = new SqlBuilder();
        builder.append(String.format(QUERY_CONNINFO, ""), new Object[0]).appendIn("FROUTE", routeKey.toArray(new Object[routeKey.size()]));
        return DB.queryDataSet("EntityServiceHelper", SYS, builder);
    }

    /**
     * Loads the route's configurations from the data center for the current tenant and account,
     * and returns the first one that is not read-only. For [read-only replica, primary] it returns
     * the primary. If none is found or all are read-only, GETDBTYPE_ERROR is thrown with the route
     * in the message.
     */
    public static DBConfig getConfig(String route) {
        RequestContext context = RequestContext.get();
        List<DBConfig> dbConfigs = DBConfig.loadFromDataCenter(context.getTenantId(), route, context.getAccountId(), true);
        Iterator<DBConfig> configIterator = dbConfigs.iterator();

        DBConfig config;
        do {
            if (!configIterator.hasNext()) {
                throw new KDException(EntitySyncErrorCode.GETDBTYPE_ERROR, "Get DBType error!route:" + route);
            }

            config = configIterator.next();
        } while (config.isReadOnly());

        return config;
    }

    /**
     * Updates a table-sync config row. params grows in step with sqlSuffix so that the values
     * match placeholder order: time, status, optional message, optional task id, then id. status
     * must be non-null. The result of DB.execute is not checked.
     */
    public static void updateTableBill(String status, String errorMsg, String taskID, long id, Boolean updateRetryCount) {
        int errMsgLength = EntitySyncUtil.getErrMsgLength();
        if (errorMsg != null && errorMsg.length() > errMsgLength) {
            errorMsg = errorMsg.substring(0, errMsgLength);
        }

        List<Object> params = new ArrayList<>(8);
        params.add(new Date());
        params.add(status);
        String sqlSuffix = "";
        // The ENGLISH locale makes the upper-casing independent of the server locale. The stored
        // status keeps the caller's original case.
        if (SyncStatusEnum.FAILED.getStatus().equals(status.toUpperCase(Locale.ENGLISH))) {
            if (errorMsg != null) {
                if (errorMsg.length() > errMsgLength) {
                    errorMsg = errorMsg.substring(0, errMsgLength);
                }
            } else {
                errorMsg = " ";
            }

            // For example, "failed" with a null errorMsg, updateRetryCount true and taskID "t1"
            // yields ",ferrormsg = ?,fretrycount = fretrycount + 1 ,ftaskid = ? " with params
            // [date, "failed", " ", "t1", id].
            if (updateRetryCount != null && updateRetryCount) {
                sqlSuffix = ",ferrormsg = ?,fretrycount = fretrycount + 1 ";
            } else {
                sqlSuffix = ",ferrormsg = ? ";
            }

            params.add(errorMsg);
        } else {
            // Any non-failed status clears the message and resets the retry counter to 0.
            sqlSuffix = ",ferrormsg = ' ',fretrycount = 0 ";
        }

        // A blank task id leaves ftaskid unchanged rather than overwriting it.
        if (taskID != null && taskID.trim().length() > 0) {
            sqlSuffix = sqlSuffix + ",ftaskid = ? ";
            params.add(taskID);
        }

        params.add(id);
        String sql = String.format(UPDATE_TABLESYNC, sqlSuffix);
        DB.execute(SYS, sql, params.toArray(new Object[params.size()]));
    }

    /**
     * Inserts connection rows only for routes that have none yet, so repeated calls do not add
     * duplicates. An empty set does nothing.
     */
    public static void addConn(Set<String> routeSet) {
        if (!routeSet.isEmpty()) {
            Set<String> routeInDB = new HashSet<>(2);
            DataSet dataSet = queryConnInfoByRoute(routeSet);

            Row row;
            try {
                while (dataSet.hasNext()) {
                    row = dataSet.next();
                    routeInDB.add(row.getString("FROUTE"));
                }
            } catch (Throwable e) {
                if (dataSet != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                }

                throw e;
            }

            if (dataSet != null) {
                dataSet.close();
            }

            // Working on a copy leaves the caller's routeSet unchanged.
            Set<String> bakSet = new HashSet<>(2);
            bakSet.addAll(routeSet);
            bakSet.removeAll(routeInDB);
            if (!bakSet.isEmpty()) {
                batchSaveConnInfo(bakSet);
            }
        }

    }

    /**
     * Inserts scheme rows only for routes that have none yet. Unlike addConn, the caller's set is
     * modified, so on return it holds only the routes that were newly inserted.
     */
    public static void addScheme(Set<String> routeSet) {
        if (!routeSet.isEmpty()) {
            Set<String> routeInDB = new HashSet<>(2);
            DataSet dataSet = querySchemeInfoByRoute(routeSet);

            Row row;
            try {
                while (dataSet.hasNext()) {
                    row = dataSet.next();
                    routeInDB.add(row.getString("FROUTE"));
                }
            } catch (Throwable e) {
                if (dataSet != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                }

                throw e;
            }

            if (dataSet != null) {
                dataSet.close();
            }

            routeSet.removeAll(routeInDB);
            if (!routeSet.isEmpty()) {
                batchSaveSchemeInfo(routeSet);
            }
        }

    }

    /**
     * Returns every enabled entity-sync configuration, whatever its sync status, with its target
     * route and ignore-fail flag. The caller must close the DataSet.
     */
    public static DataSet queryEntitySyncFinish() {
        return DB.queryDataSet("initEntitySyncCache", SYS, QUERY_ENTITYSYNC_CONFIG);
    }
}
