package kd.bos.entitysync.common;

import kd.bos.exception.ErrorCode;

/**
 * @description: 错误码
 */
public class EntitySyncErrorCode {

    //登录信息未配置
    public static final ErrorCode LOGININFO_NOTCONFIG = new ErrorCode("entitysync.cdc.loginInfoNotConfig", "%s");

    //登录失败
    public static final ErrorCode LOGI_ERROR = new ErrorCode("entitysync.cdc.loginError", "%s");

    //创建连接信息失败
    public static final ErrorCode ADD_CONNECTION_ERROR = new ErrorCode("entitysync.cdc.addConectionError", "%s");

    //保存连接失败
    public static final ErrorCode INERT_CONNECTION_ERROR = new ErrorCode("entitysync.insertConectionError", "%s");

    //更新连接失败
    public static final ErrorCode UPDATE_CONNECTION_ERROR = new ErrorCode("entitysync.updateConectionError", "%s");

    //初始化方案失败
    public static final ErrorCode INIT_SCHEME_ERROR = new ErrorCode("entitysync.cdc.initSchemeError", "%s");

    //保存方案失败
    public static final ErrorCode INSERT_SCHEMEINFO_ERROR = new ErrorCode("entitysync.insertSchemeError", "%s");

    //更新方案信息失败
    public static final ErrorCode UPDATE_SCHEMEINFO_ERROR = new ErrorCode("entitysync.updateSchemeError", "%s");

    //初始化表同步失败
    public static final ErrorCode INIT_TABLE_ERROR = new ErrorCode("entitysync.cdc.initTableError", "%s");

    //查询表同步状态出错
    public static final ErrorCode QUERY_TABLESTATUS_ERROR = new ErrorCode("entitysync.cdc.queryTableStatusError", "%s");

    //启用方案同步失败
    public static final ErrorCode ENABLE_SCHEME_SYNC_ERROR = new ErrorCode("entitysync.cdc.enableSchemeSyncError", "%s");

    //启动方案同步失败
    public static final ErrorCode START_SCHEME_SYNC_ERROR = new ErrorCode("entitysync.cdc.startSchemeSyncError", "%s");

    //更新表同步配置异常
    public static final ErrorCode UPDATE_ENTITYSYNCCONFIG_ERROR = new ErrorCode("entitysync.updateEntitySycnConfigError", "%s");

    //更新表同步明细异常
    public static final ErrorCode UPDATE_ENTITYSYNCENTRY_ERROR = new ErrorCode("entitysync.updateEntitySyncEntryError", "%s");

    //调用CDC接口异常
    public static final ErrorCode CALL_CDC_EXCEPTIONI = new ErrorCode("entitysync.callCDCExcetpion", "%s");

    //恢复任务异常
    public static final ErrorCode RESUME_TABLE_ERROR = new ErrorCode("entitysync.resumeTableError", "%s");

    //重新初始化任务异常
    public static final ErrorCode REINIT_TABLE_ERROR = new ErrorCode("entitysync.reinitTableError", "%s");

    //获取数据库类型错误
    public static final ErrorCode GETDBTYPE_ERROR = new ErrorCode("entitysync.getDBTypeError", "%s");

    //不支持表同步
    public static final ErrorCode NOT_SUPPORT_SYNC = new ErrorCode("entitysync.notSupport", "%s");
    //未启用
    public static final ErrorCode NOT_ENABLE = new ErrorCode("entitysync.notEnable", "%s");


    //方案没有原DB连接ID
    public static final ErrorCode SOURCEROUTE_SCHEME_WITHOUT_CONNTASKID = new ErrorCode("entitysync.scheme.withoutConnTaskId", "%s");
}
