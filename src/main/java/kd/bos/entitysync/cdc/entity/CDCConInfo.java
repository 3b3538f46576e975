/*
 * Maps three camelCase fields to snake_case JSON keys with @JSONField; id, name and remark use
 * their field names as keys.
 */
package kd.bos.entitysync.cdc.entity;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A database connection at CDC, bound to the JSON keys the requests send.
 */
public class CDCConInfo {
    private String id;
    private String name;
    private String remark;
    /**
     * fastjson uses this name when writing and when reading, so the key is server_name both ways.
     */
    @JSONField(name = "server_name")
    private String serverName;
    /**
     * An int, so a missing key leaves it at 0.
     */
    @JSONField(name = "server_port")
    private int serverPort;
    @JSONField(name = "sql_database")
    private String sqlDataBase;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public String getSqlDataBase() {
        return sqlDataBase;
    }

    public void setSqlDataBase(String sqlDataBase) {
        this.sqlDataBase = sqlDataBase;
    }
}
