/*
 * Sends a raw CDC response string either to CDCError handling or to a caller-supplied CDCFunction
 * that builds the typed response. The caller passes in both the empty response object and the
 * function that fills it.
 */
package kd.bos.entitysync.cdc.util;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entitysync.cdc.entity.CDCError;
import kd.bos.entitysync.cdc.entity.CDCResp;
import kd.bos.entitysync.cdc.service.CDCFunction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CDCRespParser {
    private static final Log logger = LogFactory.getLog(CDCRespParser.class);

    /**
     * 处理CDC请求结果的jsonPath
     */
    @SuppressWarnings("unchecked")
    public static <T extends CDCResp> T parseCDCResp(String response, T resp, CDCFunction function) {
        // 判断是否是返回了错误JSON
        if (response != null && (response.contains("#code") || response.contains("#message") || response.contains("#stacktrace"))) {
            // The error path is chosen when any of the three markers appears anywhere in the body,
            // as a plain substring match. A null response skips this path and goes straight to
            // function.apply.
            logger.warn("call cdctools error:" + response);
            CDCError cdcError = JSONObject.parseObject(response, CDCError.class);
            resp.setCdcError(cdcError);

        } else {
            // 正确的返回JSON，执行真正解析
            return (T) function.apply(resp, response);
        }

        // On the error path, resp comes back holding only the CDCError set above, and the function
        // is never called.
        return resp;
    }
}
