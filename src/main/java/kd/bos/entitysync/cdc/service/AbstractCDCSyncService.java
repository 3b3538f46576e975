/*
 * Implements every CDCSyncService operation on one pattern: an optional subclass reset hook first
 * adjusts the request, then its fields are copied into a parameter map under the CDC service's
 * field names. CDCUtil.callCDC sends that map for the current thread's tenant to a URL the
 * subclass supplies. The raw response string then goes to CDCRespParser.parseCDCResp along with a
 * CDCFunction callback that turns the payload into the typed response object. Subclasses supply
 * only the endpoint getters and reset hooks declared at the end, so endpoint differences live
 * there while field mapping and response decoding stay shared here.
 */
package kd.bos.entitysync.cdc.service;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entitysync.cdc.entity.AddConInfoReq;
import kd.bos.entitysync.cdc.entity.AddConInfoResp;
import kd.bos.entitysync.cdc.entity.BatchTableSyncReq;
import kd.bos.entitysync.cdc.entity.CDCConInfo;
import kd.bos.entitysync.cdc.entity.CDCConInfoListResp;
import kd.bos.entitysync.cdc.entity.CDCConInfoReq;
import kd.bos.entitysync.cdc.entity.CDCConInfoResp;
import kd.bos.entitysync.cdc.entity.CDCResp;
import kd.bos.entitysync.cdc.entity.InitSchemeListenReq;
import kd.bos.entitysync.cdc.entity.LogModeEnum;
import kd.bos.entitysync.cdc.entity.SchemeInfo;
import kd.bos.entitysync.cdc.entity.SchemeInfoList;
import kd.bos.entitysync.cdc.entity.SchemeInfoResp;
import kd.bos.entitysync.cdc.entity.TableStatus;
import kd.bos.entitysync.cdc.entity.TableStatusListResp;
import kd.bos.entitysync.cdc.entity.TableStatusResp;
import kd.bos.entitysync.cdc.entity.TableSyncReq;
import kd.bos.entitysync.cdc.entity.TableSyncResp;
import kd.bos.entitysync.cdc.entity.TableSyncStatusListReq;
import kd.bos.entitysync.cdc.util.CDCRespParser;
import kd.bos.entitysync.cdc.util.CDCUtil;
import kd.bos.entitysync.common.EntitySyncUtil;

/**
 * 抽象的CDCService
 */
public abstract class AbstractCDCSyncService implements CDCSyncService {
    /**
     * 添加数据库连接信息
     */
    @Override
    public AddConInfoResp addDBConnectionInfo(AddConInfoReq req) {
        // The reset hook runs before any field is read, so whatever the subclass changes on the
        // request ends up in the parameters; moving it below the map building would send the
        // unadjusted values.
        resetAddConInfoReq(req);
        // name, remark, server, port, user, password and database are always put, even when null;
        // how nulls are sent is up to CDCUtil.
        Map<String, Object> params = new HashMap<>();
        params.put("name", req.getName());
        params.put("remark", req.getRemark());
        params.put("server_name", req.getServerName());
        params.put("server_port", req.getServerPort());
        params.put("user_name", req.getUserName());
        params.put("password", req.getPwd());
        params.put("sql_database", req.getSqlDataBase());
        // Optional text fields are added only when non-blank and are sent trimmed, e.g. " utf8 "
        // goes out as "utf8" while "   " is left out entirely.
        if (req.getParams() != null && req.getParams().trim().length() > 0) {
            params.put("#params", req.getParams().trim());
        }
        // read_only is added whenever it is non-null, so an explicit false is sent as well.
        if (req.getReadOnly() != null) {
            params.put("read_only", req.getReadOnly());
        }
        if (req.getDbschema() != null && req.getDbschema().trim().length() > 0) {
            params.put("dbschema", req.getDbschema().trim());
        }
        if (req.getTimezone() != null && req.getTimezone().trim().length() > 0) {
            params.put("timezone", req.getTimezone().trim());
        }
        if (req.getCharSet() != null && req.getCharSet().trim().length() > 0) {
            params.put("charset", req.getCharSet().trim());
        }
        // The tenant id comes from the RequestContext bound to the current thread, so this must
        // run where that context is set.
        String response = CDCUtil.callCDC(RequestContext.get().getTenantId(), params, getAddDBConURL());
        // The payload is taken as the new connection id with every double quote removed, e.g. a
        // body of "\"42\"" yields id 42.
        return CDCRespParser.parseCDCResp(response, new AddConInfoResp(), new CDCFunction() {
            @Override
            public CDCResp apply(CDCResp resp, String response) {
                ((AddConInfoResp)resp).setId(response.replace("\"", ""));
                return resp;
            }
        });
    }

    /**
     * 根据id查询数据库连接信息
     */
    @Override
    public CDCConInfoResp queryDBConnectionInfoById(String id) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("id", id);
        String result = CDCUtil.callCDC(RequestContext.get().getTenantId(), params, getQueryDBConBYIDURL());

        return CDCRespParser.parseCDCResp(result, new CDCConInfoResp(), new CDCFunction() {
            @Override
            public CDCResp apply(CDCResp resp, String response) {
                // Here the whole payload is the connection record and is deserialised straight
                // into CDCConInfo.
                CDCConInfo cdcConInfo = JSONObject.parseObject(response, CDCConInfo.class);
                ((CDCConInfoResp)resp).setCdcConInfo(cdcConInfo);
                return resp;
            }
        });
    }

    /**
     * 根据数据库连接信息批量查询
     */
    @Override
    public CDCConInfoListResp queryDBConnectionInfoList(CDCConInfoReq req) {
        // req.getCdcConInfo() must not be null; each of its fields is an optional filter, and with
        // none set an empty map is sent.
        CDCConInfo cdcConInfo = req.getCdcConInfo();
        Map<String, Object> params = new HashMap<>(2);
        if (cdcConInfo.getName() != null && cdcConInfo.getName().trim().length() > 0) {
            params.put("name", cdcConInfo.getName().trim());
        }
        if (cdcConInfo.getRemark() != null && cdcConInfo.getRemark().trim().length() > 0) {
            params.put("remark", cdcConInfo.getRemark().trim());
        }
        if (cdcConInfo.getServerName() != null && cdcConInfo.getServerName().trim().length() > 0) {
            params.put("server_name", cdcConInfo.getServerName().trim());
        }
        // A port of 0 counts as not set and adds no filter.
        if (cdcConInfo.getServerPort() != 0 ) {
            params.put("server_port", cdcConInfo.getServerPort());
        }
        if (cdcConInfo.getSqlDataBase() != null && cdcConInfo.getSqlDataBase().trim().length() > 0) {
            params.put("sql_database", cdcConInfo.getSqlDataBase().trim());
        }
        String result = CDCUtil.callCDC(RequestContext.get().getTenantId(), params, getQueryDBConListURL());
        CDCConInfoListResp resp = new CDCConInfoListResp();
        // The callback ignores the resp object passed in and returns a new CDCConInfoListResp
        // parsed from the payload.
        return CDCRespParser.parseCDCResp(result, resp, new CDCFunction() {
            @Override
            public CDCResp apply(CDCResp resp, String response) {
                return JSONObject.parseObject(response, CDCConInfoListResp.class);
            }
        });
    }

    /**
     * 初始化方案
     */
    @Override
    public SchemeInfoResp initSchemeInfo(InitSchemeListenReq req) {
        // Same hook-first order as addDBConnectionInfo; title and src_db are then always sent,
        // while remark only goes out when non-blank.
        resetInitSchemeListenReq(req);
        Map<String, Object> params = new HashMap<>();
        params.put("title", req.getTitle());
        if (req.getRemark() != null && req.getRemark().trim().length() > 0) {
            params.put("remark", req.getRemark().trim());
        }
        params.put("src_db", req.getSrcDB());
        if (req.getLogMode() != null) {
            params.put("log_mode", req.getLogMode().getCode());
        }
        // In PULL mode the request's pullInterval is ignored and the interval comes from
        // EntitySyncUtil.getPullIntervalTime(); with any other or no log mode the request's value
        // is sent, and log_mode itself is omitted when null.
        if (req.getLogMode() != null && req.getLogMode() == LogModeEnum.PULL) {
            params.put("pull_interval", EntitySyncUtil.getPullIntervalTime());
        } else {
            params.put("pull_interval", req.getPullInterval());
        }

        // Thread count, buffer size and temp file handles are passed as given, with no range check
        // here.
        params.put("max_threads", req.getMaxThreads());
        params.put("buffer_size", req.getBufferSize());
        params.put("tmp_file_handles", req.getTmpFileHandles());
        if (req.getParams() != null && req.getParams().trim().length() > 0) {
            params.put("#params", req.getParams().trim());
        }
        String response = CDCUtil.callCDC(RequestContext.get().getTenantId(), params, getInitSchemeListenURL());
        return CDCRespParser.parseCDCResp(response, new SchemeInfoResp(), new CDCFunction() {
            @Override
            public CDCResp apply(CDCResp resp, String response) {
                // Only the new scheme's id comes back, so the returned SchemeInfo carries nothing
                // but that quote-stripped id.
                SchemeInfo schemeInfo = new SchemeInfo();
                schemeInfo.setId(response.replace("\"", ""));
                ((SchemeInfoResp)resp).setSchemeInfo(schemeInfo);
                return resp;
            }
        });
    }

    /**
     * 根据id查询方案
     */
    @Override
    public SchemeInfoResp querySchemeInfoById(String id) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        String response = CDCUtil.callCDC(RequestContext.get().getTenantId(), params, getQuerySchemeByIdURL());
        return CDCRespParser.parseCDCResp(response, new SchemeInfoResp(), new CDCFunction() {
            @Override
            public CDCResp apply(CDCResp resp, String response) {
                // Unlike initSchemeInfo, the payload here is a full scheme record parsed into
                // SchemeInfo.
                SchemeInfo schemeInfo = JSONObject.parseObject(response, SchemeInfo.class);
                ((SchemeInfoResp)resp).setSchemeInfo(schemeInfo);
                return resp;
            }
        });
    }

    /**
     * 根据数据库连接id或者标题查询方案信息
     */
    @Override
    public SchemeInfoList querySchemeInfoListBySrcDB(String srcDB, String title) {
        Map<String, Object> params = new HashMap<>();
        // srcDB takes priority: title is sent only when srcDB is null or blank, and then untrimmed
        // and even if null, e.g. ("db1", "t") sends only src_db=db1.
        if (srcDB != null && srcDB.trim().length() > 0) {
            params.put("src_db", srcDB.trim());
        } else {
            params.put("title", title);
        }
        String response = CDCUtil.callCDC(RequestContext.get().getTenantId(), params, getQuerySchemeInfoListURL());
        return CDCRespParser.parseCDCResp(response, new SchemeInfoList(), new CDCFunction() {
            @Override
            public CDCResp apply(CDCResp resp, String response) {
                // As in the connection list query, a fresh SchemeInfoList parsed from the payload
                // is returned.
                return JSONObject.parseObject(response, SchemeInfoList.class);
            }
        });
    }

    /**
     * 开启方案
     */
    @Override
    public SchemeInfoResp enableShemeListen(String initSchemeListenId) {
        Map<String, Object> params = new HashMap<>();
        // The id must not be null; its quotes are stripped, so a quoted id still matches.
        params.put("id", initSchemeListenId.replace("\"", ""));
        String response = CDCUtil.callCDC(RequestContext.get().getTenantId(), params, getEnableShemeListenURL());
        return CDCRespParser.parseCDCResp(response, new SchemeInfoResp(), new CDCFunction() {
            @Override
            public CDCResp apply(CDCResp resp, String response) {
                SchemeInfo schemeInfo = new SchemeInfo();
                schemeInfo.setId(response.replace("\"", ""));
                ((SchemeInfoResp)resp).setSchemeInfo(schemeInfo);
                return resp;
            }
        });
    }

    /**
     * 启动方案
     */
    @Override
    public SchemeInfoResp startShemeListen(String initSchemeListenId) {
        Map<String, Object> params = new HashMap<>();
        // Same request and response handling as enableShemeListen; only the endpoint differs.
        params.put("id", initSchemeListenId.replace("\"", ""));
        String response = CDCUtil.callCDC(RequestContext.get().getTenantId(), params, getStartShemeListenURL());
        return CDCRespParser.parseCDCResp(response, new SchemeInfoResp(), new CDCFunction() {
            @Override
            public CDCResp apply(CDCResp resp, String response) {
                SchemeInfo schemeInfo = new SchemeInfo();
                schemeInfo.setId(response.replace("\"", ""));
                ((SchemeInfoResp)resp).setSchemeInfo(schemeInfo);
                return resp;
            }
        });
    }

    /**
     * 根据id查询表状态
     */
    @Override
    public TableStatusResp queryTableSyncStatusById(String id) {
        Map<String, Object> params = new HashMap<>();
        // The id must not be null and is sent with its double quotes removed.
        params.put("id", id.replace("\"", ""));
        String response = CDCUtil.callCDC(RequestContext.get().getTenantId(), params, getQueryTableStatusByIdURL());
        return CDCRespParser.parseCDCResp(response, new TableStatusResp(), new CDCFunction() {
            @Override
            public CDCResp apply(CDCResp resp, String response) {
                // The payload is one table's sync status, parsed into TableStatus.
                TableStatus tableStatus = JSONObject.parseObject(response, TableStatus.class);
                ((TableStatusResp)resp).setStatus(tableStatus);
                return resp;
            }
        });
    }

    /**
     * 批量查询表状态
     */
    @Override
    public TableStatusListResp queryTableSyncStatusList(TableSyncStatusListReq req) {
        // Every filter is optional; each text filter is skipped when blank after trimming but, if
        // kept, is sent as given without trimming.
        resetTableSyncStatusListReq(req);
        Map<String, Object> params = new HashMap<>();
        if (req.getOwner() != null && req.getOwner().trim().length() > 0) {
            params.put("owner", req.getOwner());
        }
        if (req.getTarDB() != null && req.getTarDB().trim().length() > 0) {
            params.put("tar_db", req.getTarDB());
        }
        if (req.getTableName() != null && req.getTableName().trim().length() > 0) {
            params.put("table_name", req.getTableName());
        }
        if (req.getTableGroup() != null && req.getTableGroup().trim().length() > 0) {
            params.put("table_group", req.getTableGroup());
        }
        if (req.getPage() != null) {
            // Paging keys are sent only when non-null; leaving them out sends no paging values.
            params.put("__PAGE__", req.getPage());
        }
        if (req.getPageSize() != null) {
            params.put("__PAGE_SIZE__", req.getPageSize());
        }
        String response = CDCUtil.callCDC(RequestContext.get().getTenantId(), params, getQueryTableStatusListURL());
        return CDCRespParser.parseCDCResp(response, new TableStatusListResp(), new CDCFunction() {
            @Override
            public CDCResp apply(CDCResp resp, String response) {
                return JSONObject.parseObject(response, TableStatusListResp.class);
            }
        });
    }

    /**
     * 发起表获取同步函数
     */
    @Override
    public TableSyncResp initTableSync(TableSyncReq req) {
        // After the reset hook, owner, table group, table name and target database are always
        // sent; #params is added only when non-blank and is not trimmed.
        resetTableSyncReq(req);
        Map<String, Object> params = new HashMap<>();
        params.put("owner", req.getOwner());
        params.put("table_group", req.getTableGroup());
        params.put("table_name", req.getTableName());
        params.put("tar_db", req.getTarDB());
        if (req.getParams() != null && req.getParams().trim().length() > 0) {
            params.put("#params", req.getParams());
        }
        String response = CDCUtil.callCDC(RequestContext.get().getTenantId(), params, getTableSyncURL());
        return CDCRespParser.parseCDCResp(response, new TableSyncResp(), new CDCFunction() {
            @Override
            public CDCResp apply(CDCResp resp, String response) {
                ((TableSyncResp)resp).setId(response.replace("\"", ""));
                return resp;
            }
        });
    }

    /**
     * 追加表同步函数
     */
    @Override
    public TableSyncResp appendTableSync(TableSyncReq req) {
        // Builds exactly the same parameters as initTableSync; only the endpoint differs.
        resetTableSyncReq(req);
        Map<String, Object> params = new HashMap<>();
        params.put("owner", req.getOwner());
        params.put("table_group", req.getTableGroup());
        params.put("table_name", req.getTableName());
        params.put("tar_db", req.getTarDB());
        if (req.getParams() != null && req.getParams().trim().length() > 0) {
            params.put("#params", req.getParams());
        }
        String response = CDCUtil.callCDC(RequestContext.get().getTenantId(), params, getTableAppendSyncURL());
        return CDCRespParser.parseCDCResp(response, new TableSyncResp(), new CDCFunction() {
            @Override
            public CDCResp apply(CDCResp resp, String response) {
                // Two payload shapes are accepted: a JSON object containing an "id" key, whose id
                // is read, or a bare value, e.g. "\"t9\"", whose quotes are stripped to give t9.
                if (response.startsWith("{") && response.contains("\"id\"")) {
                    //响应为含id的JSON对象时取其中的id
                    JSONObject json = JSONObject.parseObject(response);
                    ((TableSyncResp)resp).setId(json.getString("id"));
                } else {
                    ((TableSyncResp)resp).setId(response.replace("\"", ""));
                }

                return resp;
            }
        });
    }

    /**
     * 批量发起表获取同步函数
     */
    @Override
    public TableSyncResp batchInitTableSync(BatchTableSyncReq req) {
        // Parameters are built as nested JSON: owner and tar_db are wrapped as objects with an id
        // key, e.g. owner "u1" becomes {"id":"u1"}, unlike the flat values used by initTableSync.
        resetBatchTableSyncReq(req);
        JSONObject params = new JSONObject();
        JSONObject owner = new JSONObject();
        owner.put("id", req.getOwner());
        params.put("owner", owner);
        JSONObject tarDb = new JSONObject();
        tarDb.put("id", req.getTarDB());
        params.put("tar_db", tarDb);
        params.put("table_group", req.getTableGroup());
        // The candidate table collection is put as is, without filtering.
        params.put("candidate_tables", req.getCandidateTables());
        params.put("tar_db", tarDb);
        if (req.getParams() != null && req.getParams().trim().length() > 0) {
            params.put("#params", req.getParams());
        }
        String response = CDCUtil.callCDC(RequestContext.get().getTenantId(), params, getBatchTableSyncURL());
        return CDCRespParser.parseCDCResp(response, new TableSyncResp(), new CDCFunction() {
            @Override
            public CDCResp apply(CDCResp resp, String response) {
                ((TableSyncResp)resp).setId(response.replace("\"", ""));
                return resp;
            }
        });
    }

    /**
     * 重新同步
     */
    @Override
    public TableSyncResp reinitTableSync(String tableTaskId) {
        JSONObject params = new JSONObject();
        // The task id is sent as given, without the quote stripping used by the scheme methods.
        params.put("id", tableTaskId);
        String response = CDCUtil.callCDC(RequestContext.get().getTenantId(), params, getReinitTableSyncURL());
        return CDCRespParser.parseCDCResp(response, new TableSyncResp(), new CDCFunction() {
            @Override
            public CDCResp apply(CDCResp resp, String response) {
                // The payload is first read as a JSON object and the id taken from its "%result%"
                // key, so an object without that key gives a null id; if parsing throws, the
                // payload itself with quotes removed becomes the id.
                try {
                    JSONObject object = JSONObject.parseObject(response);
                    ((TableSyncResp)resp).setId(object.getString("%result%"));
                } catch (Exception e) {
                    ((TableSyncResp)resp).setId(response.replace("\"", ""));
                }
                return resp;
            }
        });
    }

    /**
     * 继续同步
     */
    @Override
    public TableSyncResp resumeTableSync(String tableTaskId) {
        JSONObject params = new JSONObject();
        // Same id handling as reinitTableSync; only the endpoint differs.
        params.put("id", tableTaskId);
        String response = CDCUtil.callCDC(RequestContext.get().getTenantId(), params, getResumeTableSyncURL());
        return CDCRespParser.parseCDCResp(response, new TableSyncResp(), new CDCFunction() {
            @Override
            public CDCResp apply(CDCResp resp, String response) {
                // Decoded exactly like reinitTableSync: "%result%" from a JSON object, or the
                // quote-stripped payload when parsing throws.
                try {
                    JSONObject object = JSONObject.parseObject(response);
                    ((TableSyncResp)resp).setId(object.getString("%result%"));
                } catch (Exception e) {
                    ((TableSyncResp)resp).setId(response.replace("\"", ""));
                }
                return resp;
            }
        });
    }

    /**
     * Subclass hooks: each URL getter names the endpoint for one operation, and each reset method
     * is called first in its matching operation, before any request field is read.
     */
    protected abstract String getAddDBConURL();
    protected abstract void resetAddConInfoReq(AddConInfoReq req);
    protected abstract String getQueryDBConBYIDURL();
    protected abstract String getQueryDBConListURL();
    protected abstract String getInitSchemeListenURL();
    protected abstract void resetInitSchemeListenReq(InitSchemeListenReq req);
    protected abstract String getTableSyncURL();
    protected abstract String getTableAppendSyncURL();
    protected abstract String getBatchTableSyncURL();
    protected abstract String getReinitTableSyncURL();
    protected abstract String getResumeTableSyncURL();
    protected abstract String getEnableShemeListenURL();
    protected abstract String getStartShemeListenURL();
    protected abstract String getQueryTableStatusByIdURL();
    protected abstract String getQueryTableStatusListURL();
    protected abstract void resetTableSyncReq(TableSyncReq req);
    protected abstract void resetBatchTableSyncReq(BatchTableSyncReq req);
    protected abstract String getQuerySchemeInfoListURL();
    protected abstract String getQuerySchemeByIdURL();
    protected abstract void resetTableSyncStatusListReq(TableSyncStatusListReq req);
}
