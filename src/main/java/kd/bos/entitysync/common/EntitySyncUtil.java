/*
 * Keeps the sync module's tunable settings in static fields. Each starts at a default and is
 * overwritten by a configuration observer registered once when the class loads. The same
 * initializer decides whether this node is a sync server and, only in that case, joins a leader
 * election whose listener keeps isMaster current. Other helpers read the sync switches, pick the
 * log mode, clear a per-account cache entry and format a bounded stack trace.
 */
package kd.bos.entitysync.common;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.cache.CacheFactoryImpl;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.elect.ElectorListener;
import kd.bos.entitysync.cdc.entity.LogModeEnum;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.WebPortUtil;

/**
 * @description: 获取配置变量
 */
public class EntitySyncUtil {

    /**
     * Defaults used until the matching configuration observer delivers a new value.
     */
    private static int taskTimeout = 600;
    private static int retryCount = 5;
    private static long sessionTimeout = 20L;
    private static int errMsgLength = 280;
    /**
     * Read once at class load from the entitysync.enable system property; any text other than
     * true, ignoring case, disables sync. It is declared above the static block, so it is already
     * set when isEntitySyncServer runs there.
     */
    private static boolean entitySyncEnable = Boolean.parseBoolean(System.getProperty("entitysync.enable", "true"));

    // Qing 节点判断配置
    private static final String QING_CONFIG_NAME = "mservice-qing";

    private static final Log logger = LogFactory.getLog(EntitySyncUtil.class);
    /**
     * Stays false on nodes that are not sync servers, because only those nodes join the election.
     */
    private static AtomicBoolean isMaster = new AtomicBoolean(false);

    private static int pullIntervalTime = 1;

    static {
        // A failure here is only logged. Observers registered before the failure keep working, and
        // the remaining settings stay at their defaults.
        try {
            //任务超时时间
            ConfigurationUtil.observeInteger(EntitySyncConstants.STARTTIME, taskTimeout, (newValue) -> {
                taskTimeout = newValue;
            });
            //重试次数
            ConfigurationUtil.observeInteger(EntitySyncConstants.RETRYCOUNT, retryCount, (newValue) -> {
                retryCount = newValue;
            });
            //会话超时时间
            ConfigurationUtil.observeLong(EntitySyncConstants.CDC_SESSION_TIMEOUT, sessionTimeout, (newValue) -> {
                sessionTimeout = newValue;
            });
            //错误信息长度
            ConfigurationUtil.observeInteger(EntitySyncConstants.ERRMSG_LENGTH, errMsgLength, (newValue) -> {
                errMsgLength = newValue;
            });
            //拉取间隔时间
            ConfigurationUtil.observeInteger(EntitySyncConstants.CDC_PULL_INTERVALTIME, pullIntervalTime, (newValue) -> {
                pullIntervalTime = newValue;
            });
            if(isEntitySyncServer()){
                Elector elector = ElectFactory.getElector("EntitySyncService_elector");
                elector.registerListener(new ElectorListener() {

                    @Override
                    public void notifyLostMaster() {
                        EntitySyncUtil.isMaster.set(false);
                    }

                    @Override
                    public void notifyMaster() {
                        EntitySyncUtil.isMaster.set(true);
                    }
                });
                elector.start();//选举
                // isMaster is also set directly from the elector after start, so its first value
                // does not depend on a listener callback.
                isMaster.set(elector.isMaster());
            }

        } catch (Exception e) {
            logger.error("init EntitySyncUtil error", e);
        }
    }

    public static boolean isMasterNode() {
        return isMaster.get();
    }

    /**
     * Builds one indented className.methodName(line) row per frame after a leading newline, then
     * cuts the text to length characters. Null or empty frames fall back to the current thread's
     * stack.
     */
    public static String getCallStack(StackTraceElement[] stackTraces, int length) {
        StringBuilder stackBuilder = new StringBuilder("\n");
        if (stackTraces == null || stackTraces.length == 0) {
            stackTraces = Thread.currentThread().getStackTrace();
        }
        for (int i = 0; i < stackTraces.length; i++) {
            stackBuilder
                    .append("  ")
                    .append(stackTraces[i].getClassName())
                    .append(".")
                    .append(stackTraces[i].getMethodName())
                    .append("(")
                    .append(stackTraces[i].getLineNumber())
                    .append(")")
                    .append("\n");
            // Stops after the frame at index 11, so at most 12 frames are written.
            if (i > 10) {
                break;
            }
        }
        // The length limit counts the leading newline; a negative length makes substring throw.
        if (stackBuilder.length() > length) {
            return stackBuilder.substring(0, length);
        }
        return stackBuilder.toString();
    }


    /**
     * 任务超时时间
     */
    public static int getTaskTimeout() {
        return taskTimeout;
    }

    /**
     * getRetryCount: 重试次数
     */
    public static int getRetryCount() {
        return retryCount;
    }

    /**
     * getSessionTimeOut 调用api会话超时时间，默认20
     */
    public static long getSessionTimeOut() {
        return sessionTimeout;
    }

    /**
     * 获取错误信息长度
     */
    public static int getErrMsgLength() {
        return errMsgLength;
    }

    /**
     * 表同步是否启用
     */
    public static boolean isEntitySyncEnable() {
        return EntitySyncUtil.entitySyncEnable;
    }

    /**
     * 账套表同步开关是否打开
     */
    public static boolean isAccountEnitySyncEnable() {
        String entitySyncAccountEnable = ORMUtil.getSystemParam(EntitySyncConstants.ACCOUNT_ENABLE);
        // Only a trimmed value equal to true, ignoring case, enables the switch; null, blank or
        // any other text returns false.
        if (entitySyncAccountEnable != null && entitySyncAccountEnable.trim().length() > 0 && "true".equals(entitySyncAccountEnable.trim().toLowerCase(Locale.ENGLISH))) {
            return true;
        }
        return false;
    }

    /**
     * 获取拉取间隔时间
     */
    public static int getPullIntervalTime() {
        return EntitySyncUtil.pullIntervalTime;
    }


    public static LogModeEnum getLogMode() {
        // Uses SUBSCRIBE when the property is absent, and also when valueOfCode finds no match.
        String subscribe =  System.getProperty(EntitySyncConstants.CDC_LOG_MODE, "SUBSCRIBE");
        LogModeEnum logModeEnum = LogModeEnum.valueOfCode(subscribe);
        if(logModeEnum == null){
            logModeEnum = LogModeEnum.SUBSCRIBE;
        }
        return logModeEnum;
    }

    /**
     * Returns false when sync is disabled. On a split deployment the app ids must include entsync
     * when DEPLOY_ALONE is true, or bos otherwise, and null or empty app ids give false. On a
     * combined deployment, any node that is neither a stand-alone web node nor a Qing node
     * qualifies.
     */
    public static boolean isEntitySyncServer(){
        if(!EntitySyncUtil.isEntitySyncEnable()){
            return false;
        }
        boolean flag = false;
        String[] appIds = Instance.getAppIds();
        boolean deployAlone = Boolean.parseBoolean(System.getProperty(EntitySyncConstants.DEPLOY_ALONE, "false"));
        if (Instance.isAppSplit()) {
            if (null != appIds && appIds.length > 0) {
                List<String> list = Arrays.asList(appIds);
                flag = (deployAlone && list.contains(EntitySyncConstants.APP_ID))
                        || (!deployAlone && list.contains("bos"));
            }
        } else {
            flag = !isAloneWebNode() && !isQingNode();
        }
        logger.info("isEntitySyncServer" + flag);
        return flag;
    }

    /**
     * Removes the key accountId#&#entitysync_version_key for the current request's account, so one
     * call affects only that account's entry; it needs a RequestContext to be present.
     */
    public static void clearDistributeVersion(){
        DistributeSessionlessCache entitysync = CacheFactoryImpl.getCommonCacheFactory().getDistributeSessionlessCache(EntitySyncConstants.DISTRIBUTESESSION_REGION);
        String accountId = RequestContext.get().getAccountId();
        entitysync.remove(accountId+EntitySyncConstants.SPLIT_CHAR+EntitySyncConstants.ENTITYSYNC_VERSIONKEY);
    }

    private static boolean isAloneWebNode() {
        // A web node counts as stand-alone only when web and microservices are not deployed
        // together.
        return !Instance.isWebMserviceInOne() && WebPortUtil.isWebNode();
    }

    /**
     * 判断是否为Qing节点
     */
    private static boolean isQingNode() {
        // 从配置中判断
        String[] configAppName = Instance.getConfigAppName();

        // A configured app name of mservice-qing or an app id of qing marks a Qing node; null or
        // empty lists are skipped.
        if (null != configAppName && configAppName.length > 0) {
            List<String> configNameList = Arrays.asList(configAppName);
            if (configNameList.contains(EntitySyncUtil.QING_CONFIG_NAME)) {
                return true;
            }
        }

        // 从应用ID中判断
        String[] appIds = Instance.getAppIds();
        if (null != appIds && appIds.length > 0) {
            List<String> appIdList = Arrays.asList(appIds);
            if (appIdList.contains("qing")) {
                return true;
            }
        }

        return false;
    }

}
