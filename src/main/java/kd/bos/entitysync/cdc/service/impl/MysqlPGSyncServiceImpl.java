/*
 * Supplies the MySQL settings for the same AbstractCDCSyncService flow. Each get...URL override
 * returns one of the *_MYSQL endpoint constants from EntitySyncConstants. Of the request hooks,
 * only the connection request is changed. The PG variant sets a schema or table group, but none is
 * set here. The table, batch-table, status-list and scheme-listen reset hooks leave their requests
 * untouched, and the class keeps no state of its own.
 */
package kd.bos.entitysync.cdc.service.impl;

import kd.bos.entitysync.cdc.entity.AddConInfoReq;
import kd.bos.entitysync.cdc.entity.BatchTableSyncReq;
import kd.bos.entitysync.cdc.entity.InitSchemeListenReq;
import kd.bos.entitysync.cdc.entity.TableSyncReq;
import kd.bos.entitysync.cdc.entity.TableSyncStatusListReq;
import kd.bos.entitysync.cdc.service.AbstractCDCSyncService;
import kd.bos.entitysync.common.EntitySyncConstants;

public class MysqlPGSyncServiceImpl extends AbstractCDCSyncService {
    @Override
    protected String getAddDBConURL() {
        return EntitySyncConstants.CONNECTION_ADD_URL_MYSQL;
    }

    @Override
    protected void resetAddConInfoReq(AddConInfoReq addConInfoReq) {
        // Charset utf8 and timezone GMT+08 overwrite any values the caller set. Unlike the PG
        // connection request, no dbschema is written here.
        addConInfoReq.setCharSet("utf8");
        addConInfoReq.setTimezone("GMT+08");
    }

    @Override
    protected String getInitSchemeListenURL() {
        return EntitySyncConstants.SCHEME_INIT_URL_MYSQL;
    }

    @Override
    protected void resetInitSchemeListenReq(InitSchemeListenReq req) {
    }

    @Override
    protected String getTableSyncURL() {
        return EntitySyncConstants.TABLE_INIT_URL_MYSQL;
    }

    @Override
    protected String getTableAppendSyncURL() {
        return EntitySyncConstants.TABLE_APPEND_URL_MYSQL;
    }

    @Override
    protected String getBatchTableSyncURL() {
        return EntitySyncConstants.BATCH_TABLE_INIT_URL_MYSQL;
    }


    /**
     * No table group is set for MySQL single-table sync, so the request keeps whatever the caller
     * put in it.
     */
    @Override
    protected void resetTableSyncReq(TableSyncReq req) {
    }

    @Override
    protected String getEnableShemeListenURL() {
        return EntitySyncConstants.ENABLE_SCHEME_SYNC_URL_MYSQL;
    }

    @Override
    protected String getStartShemeListenURL() {
        return EntitySyncConstants.START_SCHEME_SYNC_URL_MYSQL;
    }

    @Override
    protected String getQueryTableStatusByIdURL() {
        return EntitySyncConstants.QUERY_TABLE_STATUS_BYID_URL_MYSQL;
    }

    @Override
    protected String getQueryTableStatusListURL() {
        return EntitySyncConstants.QUERY_TABLE_STATUS_BYDB_URL_MYSQL;
    }

    @Override
    protected String getQueryDBConBYIDURL() {
        return EntitySyncConstants.QUERY_CONN_BYID_URL_MYSQL;
    }

    @Override
    protected String getQueryDBConListURL() {
        return EntitySyncConstants.QUERY_CONN_LIST_URL_MYSQL;
    }

    /**
     * Batch requests are likewise left unchanged; no table group is added here, unlike the PG
     * version.
     */
    @Override
    protected void resetBatchTableSyncReq(BatchTableSyncReq req) {

    }

    /**
     * Status-list requests are not limited to a table group here, so the query is built only from
     * the caller's fields.
     */
    @Override
    protected void resetTableSyncStatusListReq(TableSyncStatusListReq req) {

    }

    @Override
    protected String getQuerySchemeInfoListURL() {
        return EntitySyncConstants.QUERY_SCHEMEINFO_LIST_URL_MYSQL;
    }

    @Override
    protected String getReinitTableSyncURL() {
        return EntitySyncConstants.TABLE_REINIT_URL_MYSQL;
    }

    @Override
    protected String getResumeTableSyncURL() {
        return EntitySyncConstants.TABLE_RESUME_URL_MYSQL;
    }

    /**
     * This is the MySQL counterpart of the scheme-by-id query endpoint; it is declared last but
     * belongs with the other URL overrides.
     */
    @Override
    protected String getQuerySchemeByIdURL() {
        return EntitySyncConstants.QUERY_SCHEME_URL_BYID_MYSQL;
    }
}
