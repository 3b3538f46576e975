/*
 * Mutable request bean for syncing a single named table. It holds the same owner, table group,
 * target database and parameter strings as BatchTableSyncReq, but one tableName instead of a
 * candidate list. Values are stored and returned without checks.
 */
package kd.bos.entitysync.cdc.entity;

public class TableSyncReq {

    private String owner;
    private String tableGroup;
    private String tableName;
    private String tarDB;
    private String params;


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

    public String getTarDB() {
        return tarDB;
    }

    public void setTarDB(String tarDB) {
        this.tarDB = tarDB;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }
}
