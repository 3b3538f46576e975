package kd.bos.entitysync.cdc.service.impl;

import kd.bos.entitysync.cdc.entity.AddConInfoReq;
import kd.bos.entitysync.cdc.entity.BatchTableSyncReq;
import kd.bos.entitysync.cdc.entity.InitSchemeListenReq;
import kd.bos.entitysync.cdc.entity.TableSyncReq;
import kd.bos.entitysync.cdc.entity.TableSyncStatusListReq;
import kd.bos.entitysync.cdc.service.AbstractCDCSyncService;

/**
 * All endpoints here use the d_MySQL, d_MySQLTableSync and d_MySQLTableSyncEntry operations,
 * whatever the class name says.
 */
public class MysqlPGSyncServiceImpl extends AbstractCDCSyncService {
    @Override
    protected String getAddDBConURL() {
        return "/api/invoke/d_MySQL.create";
    }

    @Override
    protected void resetAddConInfoReq(AddConInfoReq addConInfoReq) {
        addConInfoReq.setCharSet("utf8");
        // The connection charset and timezone are fixed here. Unlike the PostgreSQL variant, no
        // schema is set.
        addConInfoReq.setTimezone("GMT+08");
    }

    @Override
    protected String getInitSchemeListenURL() {
        return "/api/invoke/d_MySQLTableSync.create";
    }

    /**
     * Listen-scheme requests pass through as the caller built them.
     */
    @Override
    protected void resetInitSchemeListenReq(InitSchemeListenReq req) {
    }

    @Override
    protected String getTableSyncURL() {
        return "/api/invoke/d_MySQLTableSyncEntry.create";
    }

    @Override
    protected String getTableAppendSyncURL() {
        return "/api/invoke/d_MySQLTableSyncEntry.append";
    }

    @Override
    protected String getBatchTableSyncURL() {
        return "/api/invoke/d_MySQLTableSyncEntry.add_tables";
    }


    /**
     * No table group is set for MySQL; the single, batch and status-list requests all go out
     * unchanged.
     */
    @Override
    protected void resetTableSyncReq(TableSyncReq req) {
    }

    @Override
    protected String getEnableShemeListenURL() {
        return "/api/invoke/d_MySQLTableSync.enable";
    }

    @Override
    protected String getStartShemeListenURL() {
        return "/api/invoke/d_MySQLTableSync.start";
    }

    @Override
    protected String getQueryTableStatusByIdURL() {
        return "/api/data/d_MySQLTableSyncEntry.view";
    }

    @Override
    protected String getQueryTableStatusListURL() {
        return "/api/invoke/d_MySQLTableSyncEntry.query";
    }

    @Override
    protected String getQueryDBConBYIDURL() {
        return "/api/data/d_MySQL.view";
    }

    @Override
    protected String getQueryDBConListURL() {
        return "/api/invoke/d_MySQL.query";
    }

    @Override
    protected void resetBatchTableSyncReq(BatchTableSyncReq req) {

    }

    @Override
    protected void resetTableSyncStatusListReq(TableSyncStatusListReq req) {

    }

    @Override
    protected String getQuerySchemeInfoListURL() {
        return "/api/invoke/d_MySQLTableSync.query";
    }

    @Override
    protected String getReinitTableSyncURL() {
        return "/api/invoke/d_MySQLTableSyncEntry.reinitiate";
    }

    @Override
    protected String getResumeTableSyncURL() {
        return "/api/invoke/d_MySQLTableSyncEntry.resume";
    }

    @Override
    protected String getQuerySchemeByIdURL() {
        return "/api/data/d_MySQLTableSync.view";
    }
}
