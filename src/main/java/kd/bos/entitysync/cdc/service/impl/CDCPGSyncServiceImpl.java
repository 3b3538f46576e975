/*
 * Supplies the PostgreSQL settings for the CDC sync flow defined in AbstractCDCSyncService. Each
 * get...URL override returns one of the *_PG endpoint constants from EntitySyncConstants. The
 * reset...Req overrides write fixed values into the request objects passed to them. Connection
 * requests get charset utf8 and schema public. Single-table, batch-table and table-status-list
 * requests all get table group public. The class keeps no state of its own.
 */
package kd.bos.entitysync.cdc.service.impl;

import kd.bos.entitysync.cdc.entity.AddConInfoReq;
import kd.bos.entitysync.cdc.entity.BatchTableSyncReq;
import kd.bos.entitysync.cdc.entity.InitSchemeListenReq;
import kd.bos.entitysync.cdc.entity.TableSyncReq;
import kd.bos.entitysync.cdc.entity.TableSyncStatusListReq;
import kd.bos.entitysync.cdc.service.AbstractCDCSyncService;
import kd.bos.entitysync.common.EntitySyncConstants;

public class CDCPGSyncServiceImpl extends AbstractCDCSyncService {

    @Override
    protected String getAddDBConURL() {
        // 新增PG数据库连接
        return EntitySyncConstants.CONNECTION_ADD_URL_PG;
    }

    @Override
    protected void resetAddConInfoReq(AddConInfoReq addConInfoReq) {
        // These setters overwrite any charset and schema the caller already set, so every PG
        // connection request carries utf8 and the public schema.
        addConInfoReq.setCharSet("utf8");
        addConInfoReq.setDbschema("public");

    }

    @Override
    protected String getInitSchemeListenURL() {
        return EntitySyncConstants.SCHEME_INIT_URL_PG;
    }

    @Override
    protected String getQuerySchemeByIdURL() {
        return EntitySyncConstants.QUERY_SCHEME_URL_BYID_PG;
    }

    @Override
    protected void resetInitSchemeListenReq(InitSchemeListenReq req) {
    }

    @Override
    protected String getTableSyncURL() {
        return EntitySyncConstants.TABLE_INIT_URL_PG;
    }

    @Override
    protected String getTableAppendSyncURL() {
        return EntitySyncConstants.TABLE_APPEND_URL_PG;
    }

    @Override
    protected String getBatchTableSyncURL() {
        return EntitySyncConstants.BATCH_TABLE_INIT_URL_PG;
    }

    @Override
    protected void resetTableSyncReq(TableSyncReq req) {
        // Table group public matches the dbschema value written into connection requests above, so
        // table sync works within that same schema.
        req.setTableGroup("public");
    }

    @Override
    protected String getEnableShemeListenURL() {
        return EntitySyncConstants.ENABLE_SCHEME_SYNC_URL_PG;
    }

    @Override
    protected String getStartShemeListenURL() {
        return EntitySyncConstants.START_SCHEME_SYNC_URL_PG;
    }

    @Override
    protected String getQueryTableStatusByIdURL() {
        return EntitySyncConstants.QUERY_TABLE_STATUS_BYID_URL_PG;
    }

    @Override
    protected String getQueryTableStatusListURL() {
        return EntitySyncConstants.QUERY_TABLE_STATUS_BYDB_URL_PG;
    }

    @Override
    protected String getQueryDBConBYIDURL() {
        return EntitySyncConstants.QUERY_CONN_BYID_URL_PG;
    }

    @Override
    protected String getQueryDBConListURL() {
        return EntitySyncConstants.QUERY_CONN_LIST_URL_PG;
    }

    @Override
    protected void resetBatchTableSyncReq(BatchTableSyncReq req) {
        // Batch table sync uses the same public table group as single-table sync, so both paths
        // address the same schema.
        req.setTableGroup("public");
    }

    @Override
    protected void resetTableSyncStatusListReq(TableSyncStatusListReq req) {
        // The status-list query is limited to the same public table group, which keeps status
        // results in line with the tables synced above.
        req.setTableGroup("public");
    }

    @Override
    protected String getQuerySchemeInfoListURL() {
        return EntitySyncConstants.QUERY_SCHEMEINFO_LIST_URL_PG;
    }

    @Override
    protected String getReinitTableSyncURL() {
        return EntitySyncConstants.TABLE_REINIT_URL_PG;
    }

    @Override
    protected String getResumeTableSyncURL() {
        return EntitySyncConstants.TABLE_RESUME_URL_PG;
    }
}
