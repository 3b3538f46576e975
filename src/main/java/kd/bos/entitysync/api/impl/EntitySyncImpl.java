/*
 * Decides whether an entity's data should be synced to a target route for the current account. The
 * decision is read from a static per-account map of sync records loaded from the database.
 * Freshness depends on three version holders: a version shared through a distributed cache, a
 * local memory cache entry whose presence skips all checks, and versionMap, which records the
 * version the static map was loaded for. A missing shared version makes this node publish a new
 * one and reload. A shared version that differs from versionMap causes a reload under a lock, and
 * a match only refreshes the local entry. Every path ends in isSyncInLocalCache.
 */
package kd.bos.entitysync.api.impl;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bdsync.EntitySync;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.CacheFactoryImpl;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.entitysync.common.EntitySyncConstants;
import kd.bos.entitysync.common.EntitySyncServiceHelper;
import kd.bos.entitysync.common.EntitySyncUtil;
import kd.bos.entitysync.common.SyncStatusEnum;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EntitySyncImpl implements EntitySync {

    private static final Log logger = LogFactory.getLog(EntitySyncImpl.class);

    private static LocalMemoryCache cache;

    /**
     * 缓存同步的实体数据, key 账套#&#实体编码 value 目的路由#&#同步状态#&#是否忽略失败
     */
    private static Map<String, List<String>> entitySyncCache = new ConcurrentHashMap<>(2);

    /**
     * entitySyncCache对应的版本    key : accountId
     */
    private static volatile Map<String, Long> versionMap = new ConcurrentHashMap<>(2);

    /**
     * A single lock for all accounts, so reloads for different accounts also run one at a time.
     */
    private static Object lock = new Object();

    static {
        try {
            initLocalCache();
        } catch (Exception e) {
            // If creating the local cache fails, the error is only logged and cache stays null,
            // which makes isSync return false for every call.
            logger.info("load EntitySyncUtil error",e);
        }
    }

    @Override
    public boolean isSync(String entityName, String targetRouteKey) {
        if (targetRouteKey == null || targetRouteKey.trim().length() == 0) {
            return false;
        }
        if (entityName == null || entityName.trim().length() == 0) {
            return false;
        }

        // Lowercasing with the English locale keeps the key independent of the JVM default locale.
        entityName = entityName.trim().toLowerCase(Locale.ENGLISH);

        //不支持 bos_CustomParam ！！！重要
        if ((EntitySyncConstants.BOS_CUSTOMPARAM.equals(entityName))
                || EntitySyncConstants.BOS_SYSPARAM_GROUP.equals(entityName)) {
            return false;
        }

        //判断总开关
        if (!EntitySyncUtil.isEntitySyncEnable() || !EntitySyncUtil.isAccountEnitySyncEnable()) {
            return false;
        }

        if(cache == null){
            logger.error("init EntitySyncUtil error");
            return false;
        }

        String accountId = RequestContext.get().getAccountId();

        // While the local version entry is alive, the distributed cache is not consulted, so a
        // version change is noticed only after that entry expires.
        if (cache.get(accountId + EntitySyncConstants.SPLIT_CHAR + EntitySyncConstants.ENTITYSYNC_VERSIONKEY) != null) {
            return isSyncInLocalCache(entityName,targetRouteKey);
        }

        // The distributed version is shared across nodes; comparing it with versionMap tells this
        // node whether its map was built for the current version.
        DistributeSessionlessCache entitysync = CacheFactoryImpl.getCommonCacheFactory()
                .getDistributeSessionlessCache(EntitySyncConstants.DISTRIBUTESESSION_REGION);

        //取缓存中的版本,并put本地缓存
        String versionInDistribute = (String)entitysync.get(
                accountId + EntitySyncConstants.SPLIT_CHAR + EntitySyncConstants.ENTITYSYNC_VERSIONKEY);

        // With no shared version, the first thread that takes the lock and finds no local entry
        // records the current time as the version and publishes it with expiry 3600. It then
        // reloads and sets the local entry, while threads that waited find that entry and skip the
        // reload. Otherwise a matching versionMap only refreshes the local entry. For a mismatch
        // such as local 100 against shared 200, the map is reloaded once and 200 is stored.
        if(versionInDistribute == null){
            //没有版本信息，或者版本过期
            synchronized (lock) {
                //获取锁之后进行二次判空
                if (cache.get(accountId + EntitySyncConstants.SPLIT_CHAR
                        + EntitySyncConstants.ENTITYSYNC_VERSIONKEY) == null) {

                    //开始初始化缓存前，set一下逻辑缓存，以防止死循环
                    versionMap.put(accountId, System.currentTimeMillis());
                    //先put
                    entitysync.put(
                            accountId + EntitySyncConstants.SPLIT_CHAR + EntitySyncConstants.ENTITYSYNC_VERSIONKEY,
                            String.valueOf(versionMap.get(accountId)).getBytes(), 3600);
                    //再初始化缓存
                    initEntitySyncCache(accountId);
                    //本地缓存
                    cache.put(accountId + EntitySyncConstants.SPLIT_CHAR + EntitySyncConstants.ENTITYSYNC_VERSIONKEY,
                            versionMap.get(accountId));
                }
            }

            //再判断数据
            return isSyncInLocalCache(entityName,targetRouteKey);
        }

        //有版本控制信息

        if (versionMap.get(accountId) != null
                && Long.parseLong(versionInDistribute) == versionMap.get(accountId)) {
            //本地缓存正确。
            //本地缓存不空的情况下，判空本地缓存是否过期
            cache.put(accountId + EntitySyncConstants.SPLIT_CHAR + EntitySyncConstants.ENTITYSYNC_VERSIONKEY,
                    versionMap.get(accountId));
            //再判断数据
            return isSyncInLocalCache(entityName,targetRouteKey);
        }

        //本地缓存 version 和 缓存version信息不一致，证明数据发生变动。

        //加锁进行双检查
        synchronized (lock) {
            // The version is rechecked under the lock and recorded only after the reload, so only
            // one thread reloads and no thread takes the old map for the new version.
            if (!Long.valueOf(versionInDistribute).equals(versionMap.get(accountId))) {

                //需要更新数据了
                initEntitySyncCache(accountId);
                //锁定版本信息
                versionMap.put(accountId, Long.parseLong(versionInDistribute));
                //本地缓存
                cache.put(accountId + EntitySyncConstants.SPLIT_CHAR + EntitySyncConstants.ENTITYSYNC_VERSIONKEY,
                        versionMap.get(accountId));
            }
        }

        //判断数据
        return isSyncInLocalCache(entityName,targetRouteKey);
    }

    /**
     * Replaces this account's records in the shared map, leaving other accounts' entries in place.
     */
    private void initEntitySyncCache(String accountId) {
        if (!entitySyncCache.isEmpty()) {
            Iterator<Map.Entry<String, List<String>>> iterator = entitySyncCache.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, List<String>> next = iterator.next();
                String key = next.getKey();
                // The prefix includes SPLIT_CHAR, so clearing account 10 does not remove the
                // entries of account 100.
                if (key.startsWith(accountId + EntitySyncConstants.SPLIT_CHAR)) {
                    iterator.remove();
                }
            }
        }

        // The query is not given the account id, and every row it returns is filed under the given
        // account. The data set is closed by try-with-resources.
        try (DataSet dataSet = EntitySyncServiceHelper.queryEntitySyncFinish()) {
            while (dataSet.hasNext()) {

                Row row = dataSet.next();

                String entityNumber = row.getString("fentitynumber");
                String targetRoute = row.getString("ftargetroute");
                String syncStatus = row.getString("fsyncstatus");
                String ignoreFail = row.getString("fignorefail");

                // computeIfAbsent creates each entity's list at most once, even when two reloads
                // for different accounts run against the same map.
                List<String> routes = entitySyncCache.computeIfAbsent(
                        accountId + EntitySyncConstants.SPLIT_CHAR + entityNumber.toLowerCase(Locale.ENGLISH),
                        v -> new CopyOnWriteArrayList<>());

                routes.add(targetRoute.toLowerCase(Locale.ENGLISH) + EntitySyncConstants.SPLIT_CHAR + syncStatus
                        + EntitySyncConstants.SPLIT_CHAR + ignoreFail);

            }
        }
    }

    private static void initLocalCache(){
        CacheConfigInfo cc = new CacheConfigInfo();
        //设置为最大1000条数据（可以根据需求自行设置）
        cc.setMaxItemSize(1000);
        //设置超时时间为30（可以根据需求自行设置）
        cc.setTimeout(30);
        //设置是否为基于存活时间过期（需要设置此值为true，默认false）
        //若不设置为true，则基于闲置时间过期 (建议设置存活时间过期）
        cc.setTimeToLive(true);
        cache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("bos","entitysync",cc);
    }

    /**
     * Returns true when any record for the entity names the target route, compared
     * case-insensitively, and either has the finished status or has the failed status with ignore
     * flag "1". For example, a record of route1, failed status and flag 1 matches target ROUTE1,
     * but with flag 0 it does not.
     */
    private boolean isSyncInLocalCache(String entityName, String targetRouteKey){
        String accountId = RequestContext.get().getAccountId();

        List<String> routes = entitySyncCache.get(
                accountId + EntitySyncConstants.SPLIT_CHAR + entityName.toLowerCase(Locale.ENGLISH));

        if (routes == null || routes.size() == 0) {
            // 不存在此 实体 同步信息
            return false;
        }
        String[] routeAndStatus;
        for (String route : routes) {
            // split treats SPLIT_CHAR as a regular expression; index 0 is the route, 1 the status
            // and 2 the ignore flag.
            routeAndStatus = route.split(EntitySyncConstants.SPLIT_CHAR);
            if (routeAndStatus[0].equals(targetRouteKey.toLowerCase(Locale.ENGLISH))
                    && (SyncStatusEnum.FINISHED.getStatus().equals(routeAndStatus[1])
                    || (SyncStatusEnum.FAILED.getStatus().equals(routeAndStatus[1])
                    && "1".equals(routeAndStatus[2])))) {
                return true;
            }
        }
        return false;
    }
}
