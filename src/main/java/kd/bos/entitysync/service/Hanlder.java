package kd.bos.entitysync.service;

import java.util.Map;

import kd.bos.entitysync.task.entity.EntitySyncBill;
import kd.bos.entitysync.task.entity.TableSyncBill;

/**
 * 处理接口：Map传递一些参数
 */
public interface Hanlder {
	
	/**
	 * 处理方法：一般处理
	 * @param bill
	 * @param params 一些参数：key=value形式
	 */
	void handleNormal(EntitySyncBill bill, Map<String, Object> params);
	
	/**
	 * 处理方法：异常处理
	 * @param bill
	 * @param params 一些参数：key=value形式
	 */
	void handleRetry(EntitySyncBill bill, Map<String, Object> params);
	
	/**
     * 处理方法：一般处理
     * @param bill
     * @param params 一些参数：key=value形式
     */
    void handleNormal(TableSyncBill bill, Map<String, Object> params);
    
    /**
     * 处理方法：异常处理
     * @param bill
     * @param params 一些参数：key=value形式
     */
	void handleRetry(TableSyncBill bill, Map<String, Object> params);
	
	
	/**
	 * 释放资源
	 */
	void clear();

}
