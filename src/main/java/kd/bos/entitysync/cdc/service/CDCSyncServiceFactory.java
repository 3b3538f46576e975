/*
 * Maps integer database type codes to shared CDCSyncService instances created once at class load;
 * getCDCService returns the one registered for a code or throws, and checkSupport only reports
 * whether one exists.
 */
package kd.bos.entitysync.cdc.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.BosRes;
import kd.bos.db.DBType;
import kd.bos.entitysync.cdc.service.impl.CDCPGSyncServiceImpl;
import kd.bos.entitysync.cdc.service.impl.MysqlPGSyncServiceImpl;
import kd.bos.entitysync.common.EntitySyncErrorCode;
import kd.bos.exception.KDException;

/**
 * CDC表同步工厂类，通过数据库类型返回相应的同步实现类
 */
public class CDCSyncServiceFactory {

    /**
     * Filled only in the static block and only read afterwards, so each implementation is a single
     * instance shared by all callers.
     */
    private static Map<Integer, CDCSyncService> map;

    static {
        map = new ConcurrentHashMap<>(2);
        // Only codes 5 and 6 are registered; any other code has no service.
        map.put(5, new CDCPGSyncServiceImpl());
        map.put(6, new MysqlPGSyncServiceImpl());
    }


    /**
     * 根据数据库类型返回CDC同步服务对象
     * @param dbtype 数据库类型编码
     * @return 返回CDC同步服务对象
     */
    public static CDCSyncService getCDCService(int dbtype) {
        CDCSyncService cdcSyncService = map.get(dbtype);
        if (cdcSyncService == null) {
            // For an unregistered code, the error names the matching DBType constant when one has
            // that value; otherwise the message carries the raw number.
            for (DBType dbType : DBType.values()) {
                if (dbType.getValue() == dbtype) {
                    throw new KDException(EntitySyncErrorCode.NOT_SUPPORT_SYNC, BosRes.get("bos-bdsync", "CDCSyncServiceFactory_1", "\u6570\u636e\u5e93\"%1$s\"\u8fd8\u4e0d\u652f\u6301\u5b9e\u4f53\u540c\u6b65\u3002", dbType.name()));
                }
            }
            throw new KDException(EntitySyncErrorCode.NOT_SUPPORT_SYNC, BosRes.get("bos-bdsync", "CDCSyncServiceFactory_2", "\u6570\u636e\u5e93\u7c7b\u578b\"%1$s\"\u8fd8\u4e0d\u652f\u6301\u5b9e\u4f53\u540c\u6b65\u3002", dbtype));
        }

        return cdcSyncService;
    }


    /**
     * 判断数据库类型是否支持CDC同步
     * @param dbtype 数据库类型编码
     *@return boolean
     */
    public static boolean checkSupport(int dbtype) {
        // Performs the same lookup as getCDCService but returns false instead of throwing, so
        // callers can test a code first.
        CDCSyncService cdcSyncService = map.get(dbtype);
        if (cdcSyncService == null) {
            return false;
        }

        return true;
    }
}
