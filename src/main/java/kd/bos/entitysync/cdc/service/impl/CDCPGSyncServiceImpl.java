package kd.bos.entitysync.cdc.service.impl;

import kd.bos.entitysync.cdc.entity.AddConInfoReq;
import kd.bos.entitysync.cdc.entity.BatchTableSyncReq;
import kd.bos.entitysync.cdc.entity.InitSchemeListenReq;
import kd.bos.entitysync.cdc.entity.TableSyncReq;
import kd.bos.entitysync.cdc.entity.TableSyncStatusListReq;
import kd.bos.entitysync.cdc.service.AbstractCDCSyncService;

/**
 * PostgreSQL variant. Each hook returns a root-relative path for a d_PostgreSQL,
 * d_PostgreTableSync or d_PostgreTableSyncEntry operation. Lookups by id use /api/data/...view and
 * everything else uses /api/invoke.
 */
public class CDCPGSyncServiceImpl extends AbstractCDCSyncService {

    @Override
    protected String getAddDBConURL() {
        // 新增PG数据库连接
        return "/api/invoke/d_PostgreSQL.create";
    }

    @Override
    protected void resetAddConInfoReq(AddConInfoReq addConInfoReq) {
        // Every new connection is fixed to utf8 and the public schema, whatever the caller filled
        // in.
        addConInfoReq.setCharSet("utf8");
        addConInfoReq.setDbschema("public");

    }

    @Override
    protected String getInitSchemeListenURL() {
        return "/api/invoke/d_PostgreTableSync.create";
    }

    @Override
    protected String getQuerySchemeByIdURL() {
        return "/api/data/d_PostgreTableSync.view";
    }

    /**
     * No PostgreSQL-specific fields are needed for the listen scheme, so the request passes
     * through unchanged.
     */
    @Override
    protected void resetInitSchemeListenReq(InitSchemeListenReq req) {
    }

    @Override
    protected String getTableSyncURL() {
        return "/api/invoke/d_PostgreTableSyncEntry.create";
    }

    @Override
    protected String getTableAppendSyncURL() {
        return "/api/invoke/d_PostgreTableSyncEntry.append";
    }

    @Override
    protected String getBatchTableSyncURL() {
        return "/api/invoke/d_PostgreTableSyncEntry.add_tables";
    }

    @Override
    protected void resetTableSyncReq(TableSyncReq req) {
        // Keep this table group equal to the schema set in resetAddConInfoReq, and to the batch
        // and status-list hooks, so all of them address the same tables.
        req.setTableGroup("public");
    }

    @Override
    protected String getEnableShemeListenURL() {
        return "/api/invoke/d_PostgreTableSync.enable";
    }

    @Override
    protected String getStartShemeListenURL() {
        return "/api/invoke/d_PostgreTableSync.start";
    }

    @Override
    protected String getQueryTableStatusByIdURL() {
        return "/api/data/d_PostgreTableSyncEntry.view";
    }

    @Override
    protected String getQueryTableStatusListURL() {
        return "/api/invoke/d_PostgreTableSyncEntry.query";
    }

    @Override
    protected String getQueryDBConBYIDURL() {
        return "/api/data/d_PostgreSQL.view";
    }

    @Override
    protected String getQueryDBConListURL() {
        return "/api/invoke/d_PostgreSQL.query";
    }

    @Override
    protected void resetBatchTableSyncReq(BatchTableSyncReq req) {
        req.setTableGroup("public");
    }

    @Override
    protected void resetTableSyncStatusListReq(TableSyncStatusListReq req) {
        req.setTableGroup("public");
    }

    @Override
    protected String getQuerySchemeInfoListURL() {
        return "/api/invoke/d_PostgreTableSync.query";
    }

    @Override
    protected String getReinitTableSyncURL() {
        return "/api/invoke/d_PostgreTableSyncEntry.reinitiate";
    }

    @Override
    protected String getResumeTableSyncURL() {
        return "/api/invoke/d_PostgreTableSyncEntry.resume";
    }
}
