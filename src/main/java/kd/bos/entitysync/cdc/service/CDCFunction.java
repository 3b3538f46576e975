package kd.bos.entitysync.cdc.service;

import kd.bos.entitysync.cdc.entity.CDCResp;

/**
 * 解析CDC返回的响应转换为返回类的函数
 */
public interface CDCFunction {
    /**
     * 应用请求
     * @param resp     返回类
     * @param response 请求返回的信息
     * @return 返回类
     */
    public CDCResp apply(CDCResp resp, String response);

}
