/*
 * Holds the string keys that EntitySyncUtil reads from configuration, system properties and system
 * parameters, plus the parts of a distributed cache key. It also holds the relative API paths of
 * the CDC service. Every path except LOGIN_URL comes as a pair whose names differ only by the _PG
 * or _MYSQL suffix.
 */
package kd.bos.entitysync.common;

/**
 * @description: 变量定义
 */
public class EntitySyncConstants {

    /**
     * Configuration keys for the CDC service address and login, kept apart from the database user
     * and password keys below.
     */
    public static final String URL_KEY = "cdc.url";
    public static final String URL_USER_KEY = "cdc.user";
    public static final String URL_PWD_KEY = "cdc.pwd";
    public static final String URL_DBUSER_KEY = "cdc.db.user";
    public static final String URL_DBPWD_KEY = "cdc.db.pwd";

    /**
     * EntitySyncUtil observes this key to update its task timeout (default 600); the value is a
     * timeout, not a start time.
     */
    public static final String STARTTIME = "entitysync.billscan.starttime";
    /**
     * EntitySyncUtil observes this key to update the retry count (default 5).
     */
    public static final String RETRYCOUNT = "entitysync.billscan.retrycount";

    /**
     * EntitySyncUtil observes this key to update the error message length (default 280).
     */
    public static final String ERRMSG_LENGTH = "entitysync.errmsg.length";
    /**
     * These three keys begin with cds, not cdc. The first two are observed for the session timeout
     * (default 20) and the pull interval (default 1). The third is read as a system property that
     * chooses the log mode.
     */
    public static final String CDC_SESSION_TIMEOUT = "cds.session.timeout";
    public static final String CDC_PULL_INTERVALTIME = "cds.pull.intervaltime";
    public static final String CDC_LOG_MODE = "cds.log.mode";
    /**
     * System property read by isEntitySyncServer; when it is true on a split deployment, the node
     * must carry APP_ID instead of bos.
     */
    public static final String DEPLOY_ALONE = "entitysync.server.independent.deploy";

    /**
     * App id looked for in Instance.getAppIds when DEPLOY_ALONE is true.
     */
    public static final String APP_ID = "entsync";

    /**
     * Joined after an account id and SPLIT_CHAR to form the per-account cache key that
     * clearDistributeVersion removes.
     */
    public static final String ENTITYSYNC_VERSIONKEY = "entitysync_version_key";
    /**
     * clearDistributeVersion uses this as the cache region name; its text is the same as
     * ENTITYSYNC_VERSIONKEY.
     */
    public static final String DISTRIBUTESESSION_REGION = "entitysync_version_key";

    /**
     * Separator between account id and version key; for example, account 100 gives the key
     * 100#&#entitysync_version_key.
     */
    public static final String SPLIT_CHAR = "#&#";

    public static final String BOS_CUSTOMPARAM = "bos_customparam";
    public static final String BOS_SYSPARAM_GROUP = "bos_sysparam_group";
    /**
     * System parameter read by isAccountEnitySyncEnable.
     */
    public static final String ACCOUNT_ENABLE = "entitysync_account_enable";


    /**
     * openapi执行命令
     ************  cdc api *************
     */

    //登录
    public static final String LOGIN_URL = "/api/login";

    //pg创建连接
    public static final String CONNECTION_ADD_URL_PG = "/api/invoke/d_PostgreSQL.create";

    //mysql创建连接
    public static final String CONNECTION_ADD_URL_MYSQL = "/api/invoke/d_MySQL.create";

    //pg 根据连接ID查询连接信息
    public static final String QUERY_CONN_BYID_URL_PG = "/api/data/d_PostgreSQL.view";

    //mysql 根据连接ID查询连接信息
    public static final String QUERY_CONN_BYID_URL_MYSQL = "/api/data/d_MySQL.view";

    //pg  查询连接列表
    public static final String QUERY_CONN_LIST_URL_PG = "/api/invoke/d_PostgreSQL.query";

    //mysql  查询连接列表
    public static final String QUERY_CONN_LIST_URL_MYSQL = "/api/invoke/d_MySQL.query";

    //pg 调用创建方案命令
    public static final String SCHEME_INIT_URL_PG = "/api/invoke/d_PostgreTableSync.create";

    //mysql 调用创建方案命令
    public static final String SCHEME_INIT_URL_MYSQL = "/api/invoke/d_MySQLTableSync.create";

    /**
     * 查询方案信息
     **/

    //pg 根据方案ID查询方案详情
    public static final String QUERY_SCHEME_URL_BYID_PG = "/api/data/d_PostgreTableSync.view";

    //mysql 根据方案ID查询方案详情
    public static final String QUERY_SCHEME_URL_BYID_MYSQL = "/api/data/d_MySQLTableSync.view";

    //pg 查询方案列表
    public static final String QUERY_SCHEMEINFO_LIST_URL_PG = "/api/invoke/d_PostgreTableSync.query";

    //mysql 查询方案列表
    public static final String QUERY_SCHEMEINFO_LIST_URL_MYSQL = "/api/invoke/d_MySQLTableSync.query";

    /**
     * 启用方案及启动同步
     */

    //pg 启用方案
    public static final String ENABLE_SCHEME_SYNC_URL_PG = "/api/invoke/d_PostgreTableSync.enable";

    //mysql 启用方案
    public static final String ENABLE_SCHEME_SYNC_URL_MYSQL = "/api/invoke/d_MySQLTableSync.enable";

    //pg 启动方案同步
    public static final String START_SCHEME_SYNC_URL_PG = "/api/invoke/d_PostgreTableSync.start";

    //mysql 启动方案同步
    public static final String START_SCHEME_SYNC_URL_MYSQL = "/api/invoke/d_MySQLTableSync.start";

    /**
     * 添加同步表
     */

    //pg 初始化表同步
    public static final String TABLE_INIT_URL_PG = "/api/invoke/d_PostgreTableSyncEntry.create";
    //pg 增量同步表
    public static final String TABLE_APPEND_URL_PG = "/api/invoke/d_PostgreTableSyncEntry.append";

    //mysql 初始化表同步
    public static final String TABLE_INIT_URL_MYSQL = "/api/invoke/d_MySQLTableSyncEntry.create";
    //mysql 增量同步表
    public static final String TABLE_APPEND_URL_MYSQL = "/api/invoke/d_MySQLTableSyncEntry.append";

    //多表添加初始化同步
    public static final String BATCH_TABLE_INIT_URL_PG = "/api/invoke/d_PostgreTableSyncEntry.add_tables";
    /**
     * MySQL form of the multi-table initial sync path.
     */
    public static final String BATCH_TABLE_INIT_URL_MYSQL = "/api/invoke/d_MySQLTableSyncEntry.add_tables";

    /**
     * 表同步状态查询
     */

    //pg 根据单个表同步状态查询
    public static final String QUERY_TABLE_STATUS_BYID_URL_PG = "/api/data/d_PostgreTableSyncEntry.view";
    //mysql 根据单个表同步状态查询
    public static final String QUERY_TABLE_STATUS_BYID_URL_MYSQL = "/api/data/d_MySQLTableSyncEntry.view";

    //pg 根据方案暨原DB查询已同步表信息
    public static final String QUERY_TABLE_STATUS_BYDB_URL_PG = "/api/invoke/d_PostgreTableSyncEntry.query";
    //mysql 根据方案暨原DB查询已同步表信息
    public static final String QUERY_TABLE_STATUS_BYDB_URL_MYSQL = "/api/invoke/d_MySQLTableSyncEntry.query";

    /**
     * 表管理：表重新初始化
     */
    public static final String TABLE_REINIT_URL_PG = "/api/invoke/d_PostgreTableSyncEntry.reinitiate";

    /**
     * MySQL form of the table reinitiate path.
     */
    public static final String TABLE_REINIT_URL_MYSQL = "/api/invoke/d_MySQLTableSyncEntry.reinitiate";

    /**
     * 表管理：恢复表同步
     */
    public static final String TABLE_RESUME_URL_PG = "/api/invoke/d_PostgreTableSyncEntry.resume";

    /**
     * MySQL form of the table resume path.
     */
    public static final String TABLE_RESUME_URL_MYSQL = "/api/invoke/d_MySQLTableSyncEntry.resume";

    //连接器ID参数后缀
    public static final String CONN_TASKID_SUFFIX = "_conn_taskid";

    //连接器类型参数后缀
    public static final String CONN_DBTYPE_SUFFIX = "_conn_dbType";

    //方案ID参数后缀
    public static final String SCHEME_TASKID_SUFFIX = "_scheme_taskid";

    //方案状态参数后缀
    public static final String SCHEME_STATE_SUFFIX = "_scheme_state";

    //是否定时任务触发
    public static final String IS_FROM_TASK = "isFromTask";

    //重试按钮标识
    public static final String RETRY_BUTTON = "retryButton";
}
