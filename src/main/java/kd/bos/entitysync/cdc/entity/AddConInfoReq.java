/*
 * Mutable request body for adding a connection at CDC. Each field has a getter and setter except
 * params, which has only a getter, so nothing here can set it. Unlike CDCConInfo, it declares no
 * JSON key names.
 */
package kd.bos.entitysync.cdc.entity;

/**
 * Request to add a database connection at CDC. Fields left null are sent as null or left out.
 */
public class AddConInfoReq {
    private String name;
    private String remark;
    private String serverName;
    /**
     * Primitive, so it reads 0 when never set rather than null.
     */
    private int serverPort;
    private String userName;
    private String pwd;
    private String sqlDataBase;
    /**
     * Has no setter in this class, so it stays null unless set some other way.
     */
    private String params;
    /**
     * Boxed Boolean, so it may be true, false or null when unset.
     */
    private Boolean readOnly;
    private String dbschema;
    private String timezone;
    private String charSet;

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

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getSqlDataBase() {
        return sqlDataBase;
    }

    public void setSqlDataBase(String sqlDataBase) {
        this.sqlDataBase = sqlDataBase;
    }

    /**
     * Getter only; see the params field.
     */
    public String getParams() {
        return params;
    }

    public Boolean getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(Boolean readOnly) {
        this.readOnly = readOnly;
    }

    public String getDbschema() {
        return dbschema;
    }

    public void setDbschema(String dbschema) {
        this.dbschema = dbschema;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getCharSet() {
        return charSet;
    }

    public void setCharSet(String charSet) {
        this.charSet = charSet;
    }
}
