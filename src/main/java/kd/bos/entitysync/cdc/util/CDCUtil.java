/*
 * Sends JSON POSTs to a CDC server for the current account, logging in first and reusing the
 * session token. getUrlInfos reads the server url, the login user and password, and the CDC
 * database credentials from system properties, once per account id, and keeps them in urls.
 * getSession logs in with that user and the decoded password and stores the token in a cache that
 * expires 300 minutes after write. callCDC uses both, sending the token in header a. On a
 * session_timeout error it drops the cached token, logs in again and resends. Every entry point
 * reads the account id from RequestContext, so a request context must be present.
 */
package kd.bos.entitysync.cdc.util;

import com.alibaba.fastjson.JSONObject;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kd.bos.bundle.BosRes;
import kd.bos.context.RequestContext;
import kd.bos.encrypt.Encrypters;
import kd.bos.entitysync.common.EntitySyncConstants;
import kd.bos.entitysync.common.EntitySyncErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpUtils;

public class CDCUtil {

	/**
	 * Holds per-account settings keyed by account id. Entries are only ever added, through
	 * computeIfAbsent, and nothing in this class removes them. So the tenantId passed on the first
	 * call for an account decides which properties are used from then on.
	 */
	private static final Map<String, Map<String, String>> urls = new ConcurrentHashMap<>(2);
	
	/**
	 * The same timeout value is passed to HttpUtils.post for both the login call and the service
	 * calls.
	 */
	private static final Integer TIMEOUT = 90000;
	
	private static Cache<String, String> cache = CacheBuilder.newBuilder().expireAfterWrite(300, TimeUnit.MINUTES).build();

	/**
	 * This is a map view of cache, so get, remove and computeIfAbsent on it act on the expiring
	 * cache. Keys are the account id followed by _cdcSession.
	 */
	private static Map<String, String> sessionCache = cache.asMap();
	
	private static final Log logger = LogFactory.getLog(CDCUtil.class);

    public static String callCDC(String tenantId, Map<String, Object> params, String urlSuffix) {

        return callCDC(tenantId, new JSONObject(params), urlSuffix);
    }

    public static String callCDC(String tenantId, JSONObject params, String urlSuffix) {
        Map<String, String> urlInfos = getUrlInfos(tenantId);
        String session = getSession(urlInfos);

        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "text/json; charset=UTF-8");
        header.put("a", session);
        String url = urlInfos.get("url") + urlSuffix;
        String resultStr;
        int retryCount = 0;
        boolean result;
        // 会话超时时重新登录并重试，最多3次
        do {
            // Trace of repeated timeouts: retryCount goes to 1, 2 and then 3, so at most three
            // posts are made and the body of the third timeout is returned. Any error JSON other
            // than session_timeout is returned as it is.
            result = true;
            resultStr = HttpUtils.post(url, header, params.toJSONString(), true, true, TIMEOUT);
            if (resultStr != null && resultStr.contains("#code")) {
                JSONObject jsonResult = JSONObject.parseObject(resultStr);
                String errorCode = jsonResult.getString("#code");
                if ("life.server.error.session_timeout".equals(errorCode)) {
                    result = false;
                    retryCount++;
                    // The stale token has to be removed first; otherwise getSession would return
                    // it from the cache instead of logging in again.
                    sessionCache.remove(RequestContext.get().getAccountId() + "_cdcSession");
                    session = getSession(urlInfos);
                    header.put("a", session);
                    logger.warn("retry to call interface " + urlSuffix + ",times:" + retryCount);
                }
            }
        } while (!result && retryCount < 3);
        // A null or blank body left after the loop becomes a KDException with CALL_CDC_EXCEPTIONI.
        if (resultStr == null || resultStr.trim().length() == 0) {
            throw new KDException(EntitySyncErrorCode.CALL_CDC_EXCEPTIONI);
        }
        return resultStr;
    }

	private static String getSession(Map<String, String> urlInfos) {
		String accountId = RequestContext.get().getAccountId();
		String sessionKey = accountId + "_cdcSession";
		String sessionInCache = sessionCache.get(sessionKey);
		// Fast path: a cached token that is not blank is reused without logging in.
		if (sessionInCache != null && sessionInCache.trim().length() > 0) {
			return sessionInCache;
		}
        // computeIfAbsent stores the token only when the lambda returns normally. A failed login
        // throws and leaves no entry, so the next call tries to log in again.
        return sessionCache.computeIfAbsent(sessionKey, v -> {
            String url = urlInfos.get("url");
            String loginUrl = url + EntitySyncConstants.LOGIN_URL;
            Map<String, String> header = new HashMap<>();
            header.put("Content-Type", "text/json; charset=UTF-8");
            Map<String, Object> params = new HashMap<>();
            params.put("u", urlInfos.get("user"));
            // The password property goes through Encrypters.decode before it is sent in the login
            // body.
            params.put("p", Encrypters.decode(urlInfos.get("pwd")));
            String result = HttpUtils.post(loginUrl, header, JSONObject.toJSONString(params), true, true, TIMEOUT);
            JSONObject object = JSONObject.parseObject(result);
            String session = object.getString("a");
            // A missing or blank token means the login failed. The server's #code and #message are
            // then placed into the localized error.
            if (session == null || session.trim().length() == 0) {
                String errorCode = object.getString("#code");
                String errorMsg = object.getString("#message");
                throw new KDException(EntitySyncErrorCode.LOGI_ERROR,
                        BosRes.get("bos-bdsync", "CDCUtil_4", "登录集成云异常！code:%1$s,msg:%2$s.",
                                errorCode, errorMsg));
            }
            return session;
        });
	}

	public static Map<String, String> getUrlInfos(String tenantId) {
		String accountId = RequestContext.get().getAccountId();
        return urls.computeIfAbsent(accountId, k -> setAllInfo(tenantId, accountId));
	}

    public static String getCDCDBUser(String tenantId) {
        String accountId = RequestContext.get().getAccountId();
        // The map is looked up in urls first and the settings are built only when it is absent.
        // Either way the value comes from the same per-account map.
        Map<String, String> map = urls.get(accountId);
        if (map == null) {
            return urls.computeIfAbsent(accountId, k -> setAllInfo(tenantId, accountId)).get("cdcdbuser");
        } else {
            return map.get("cdcdbuser");
        }
    }

    public static String getCDCDBP(String tenantId) {
        String accountId = RequestContext.get().getAccountId();
        Map<String, String> map = urls.get(accountId);
        if (map == null) {
            map = urls.computeIfAbsent(accountId, k -> setAllInfo(tenantId, accountId));
        }
        String pwd = map.get("cdcdbpwd");
        // cdcdbpwd is kept in the form it was configured in and is decoded again on every call.
        return Encrypters.decode(pwd);
    }

	private static Map<String, String> setAllInfo(String tenantId, String accountId) {
		// The five settings are resolved in the order url, user, pwd, cdcdbuser, cdcdbpwd, and the
		// first one missing throws. Because this runs inside computeIfAbsent, a partly built map
		// is never cached.
		Map<String, String> urlInfo = new ConcurrentHashMap<>(2);
		setInfo(EntitySyncConstants.URL_KEY, BosRes.get("bos-bdsync", "CDCUtil_1", "集群或者租户下未配置访问CDC的url."), urlInfo, tenantId, "url", accountId);
		setInfo(EntitySyncConstants.URL_USER_KEY, BosRes.get("bos-bdsync", "CDCUtil_2", "集群或者租户下未配置访问CDC的用户名."), urlInfo, tenantId, "user", accountId);
		setInfo(EntitySyncConstants.URL_PWD_KEY, BosRes.get("bos-bdsync", "CDCUtil_3", "集群或者租户下未配置访问CDC的密码."), urlInfo, tenantId, "pwd", accountId);
        setInfo(EntitySyncConstants.URL_DBUSER_KEY, BosRes.get("bos-bdsync", "CDCUtil_5", "集群或者租户下未配置CDC访问数据库的用户名."), urlInfo, tenantId, "cdcdbuser", accountId);
        setInfo(EntitySyncConstants.URL_DBPWD_KEY, BosRes.get("bos-bdsync", "CDCUtil_6", "集群或者租户下未配置CDC访问数据库的密码."), urlInfo, tenantId, "cdcdbpwd", accountId);
		return urlInfo;
	}
	
	private static void setInfo(String configKey, String errorMsg, Map<String, String> urlInfo, String tenantId, String mapKey, String accountId) {

		// 依次按账套、租户、集群查找配置
		String info = System.getProperty(accountId + "_" + configKey);
		// Blank values count as missing, so an empty account-level property falls through to the
		// tenant key and then to the plain key.
		if (info == null || info.trim().length() == 0) {
			info = System.getProperty(tenantId + "_" + configKey);
		}
		if (info == null || info.trim().length() == 0) {
			info = System.getProperty(configKey);
		}
		if (info == null || info.trim().length() == 0) {
			throw new KDException(EntitySyncErrorCode.LOGININFO_NOTCONFIG, errorMsg);
		}
		if (configKey.equals(EntitySyncConstants.URL_KEY) && info.endsWith("/")) {
			info = info.substring(0, info.lastIndexOf("/"));
		}
		urlInfo.put(mapKey, info);
	}
}
