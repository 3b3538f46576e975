package kd.bos.entitysync.cdc.service;

import kd.bos.entitysync.cdc.entity.AddConInfoReq;
import kd.bos.entitysync.cdc.entity.AddConInfoResp;
import kd.bos.entitysync.cdc.entity.BatchTableSyncReq;
import kd.bos.entitysync.cdc.entity.CDCConInfoListResp;
import kd.bos.entitysync.cdc.entity.CDCConInfoReq;
import kd.bos.entitysync.cdc.entity.CDCConInfoResp;
import kd.bos.entitysync.cdc.entity.InitSchemeListenReq;
import kd.bos.entitysync.cdc.entity.SchemeInfoList;
import kd.bos.entitysync.cdc.entity.SchemeInfoResp;
import kd.bos.entitysync.cdc.entity.TableStatusListResp;
import kd.bos.entitysync.cdc.entity.TableStatusResp;
import kd.bos.entitysync.cdc.entity.TableSyncReq;
import kd.bos.entitysync.cdc.entity.TableSyncResp;
import kd.bos.entitysync.cdc.entity.TableSyncStatusListReq;

/**
 * CDC增量同步服务接口
 */
public interface CDCSyncService {

    /**
     * 添加数据库连接信息。
     * @param req 添加数据库连接的请求
     * @return 响应信息
     */
    AddConInfoResp addDBConnectionInfo(AddConInfoReq req);

    /**
     * 根据ID查询数据库连接信息。
     * @param id 数据库连接id
     * @return 响应信息
     */
    CDCConInfoResp queryDBConnectionInfoById(String id);

    /**
     * 根据数据库连接关键字查询数据库连接信息列表。
     * @param req 查询数据库连接的请求
     * @return 响应信息
     */
    CDCConInfoListResp queryDBConnectionInfoList(CDCConInfoReq req);

    /**
     * 初始化方案
     * @param req 初始化方案的请求
     * @return 响应信息
     */
    SchemeInfoResp initSchemeInfo(InitSchemeListenReq req);

    /**
     * 根据id查询方案
     * @param id 方案的id
     * @return 响应信息
     */
    SchemeInfoResp querySchemeInfoById(String id);

    /**
     * 根据数据库连接查询方案列表
     * @param srcDB 数据库连接id
     * @param title 方案标题
     * @return 响应信息
     */
    SchemeInfoList querySchemeInfoListBySrcDB(String srcDB, String title);

    /**
     * 启用方案
     * @param initSchemeListenId 初始化方案时返回的方案id
     * @return 响应信息
     */
    SchemeInfoResp enableShemeListen(String initSchemeListenId);

    /**
     * 启动方案
     * @param initSchemeListenId 初始化方案时返回的方案id
     * @return 响应信息
     */
    SchemeInfoResp startShemeListen(String initSchemeListenId);

    /**
     * 初始化表
     * @param req 初始化表的请求
     * @return 响应信息
     */
    TableSyncResp initTableSync(TableSyncReq req);

    /**
     * 追加同步
     * @param req 追加同步的请求
     * @return 响应信息
     */
    TableSyncResp appendTableSync(TableSyncReq req);

    /**
     * 批量初始化表
     * @param req 批量初始化表的请求
     * @return 响应信息
     */
    TableSyncResp batchInitTableSync(BatchTableSyncReq req);

    /**
     * 重新初始化表同步
     */
    TableSyncResp reinitTableSync(String tableTaskId);

    /**
     * 继续同步
     */
    TableSyncResp resumeTableSync(String tableTaskId);

    /**
     * 根据id获取表状态
     * @param id 表同步任务id
     * @return 响应信息
     */
    TableStatusResp queryTableSyncStatusById(String id);

    /**
     * 表状态列表查询
     * @param req 批量查询表状态请求
     * @return 响应信息
     */
    TableStatusListResp queryTableSyncStatusList(TableSyncStatusListReq req);
}
