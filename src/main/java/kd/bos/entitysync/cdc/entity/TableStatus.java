/*
 * Per-table sync status bound by fastjson, with JSONField mapping snake_case keys to the first ten
 * fields. The target database and the three time fields hold raw JSON object text, and their
 * getters parse it on every call to return one member: id for the database and value for the
 * times. Blank or null text skips parsing and is returned as stored, so the getters and setters of
 * these four fields are not symmetric.
 */
package kd.bos.entitysync.cdc.entity;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

public class TableStatus {

    @JSONField(name = "id")
    private String id;
    @JSONField(name = "owner")
    private String owner;
    @JSONField(name = "table_group")
    private String tableGroup;
    @JSONField(name = "table_name")
    private String tableName;
    @JSONField(name = "tar_db")
    private String tarDB;
    /**
     * Boxed, so JSON without these keys leaves them null rather than false.
     */
    @JSONField(name = "failed")
    private Boolean failed;
    @JSONField(name = "initiated")
    private Boolean initiated;
    @JSONField(name = "time")
    private String time;
    @JSONField(name = "initiated_time")
    private String initiatedTime;
    @JSONField(name = "message")
    private String message;

    /**
     * These fields carry no JSONField, so they bind under their own property names.
     */
    private String stackTrace;
    private String compTime;
    private String compResult;
    private String fullTableName;
    private String type;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getTableGroup() {
        return tableGroup;
    }

    public void setTableGroup(String tableGroup) {
        this.tableGroup = tableGroup;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Returns the id member of the stored JSON, so {"id":"db1"} gives "db1". A missing id gives
     * null, and text that is not a JSON object makes parseObject throw. The result is not the
     * stored text, so it cannot be passed back to setTarDB as it is.
     */
    public String getTarDB() {
        if (tarDB != null && tarDB.trim().length()>0){
            JSONObject object = JSONObject.parseObject(tarDB);
            return object.getString("id");
        }
        return tarDB;
    }

    public void setTarDB(String tarDB) {
        this.tarDB = tarDB;
    }

    public Boolean getFailed() {
        return failed;
    }

    public void setFailed(Boolean failed) {
        this.failed = failed;
    }

    public Boolean getInitiated() {
        return initiated;
    }

    public void setInitiated(Boolean initiated) {
        this.initiated = initiated;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    /**
     * Stored as JSON object text, and the getter returns its value member. Null or blank text is
     * returned as it is, as in getTarDB.
     */
    public String getTime() {
        if (time != null && time.trim().length()>0){
            JSONObject object = JSONObject.parseObject(time);
            return object.getString("value");
        }
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Parsed like getTime: {"value":"t1"} returns "t1", and whitespace-only text such as "  " is
     * returned unchanged.
     */
    public String getInitiatedTime() {
        if (initiatedTime != null && initiatedTime.trim().length()>0){
            JSONObject object = JSONObject.parseObject(initiatedTime);
            return object.getString("value");
        }
        return initiatedTime;
    }

    public void setInitiatedTime(String initiatedTime) {
        this.initiatedTime = initiatedTime;
    }

    /**
     * Parsed the same way as getTime, although compTime has no JSONField mapping.
     */
    public String getCompTime() {
        if (compTime != null && compTime.trim().length()>0){
            JSONObject object = JSONObject.parseObject(compTime);
            return object.getString("value");
        }
        return compTime;
    }

    public void setCompTime(String compTime) {
        this.compTime = compTime;
    }

    public String getCompResult() {
        return compResult;
    }

    public void setCompResult(String compResult) {
        this.compResult = compResult;
    }

    public String getFullTableName() {
        return fullTableName;
    }

    public void setFullTableName(String fullTableName) {
        this.fullTableName = fullTableName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
