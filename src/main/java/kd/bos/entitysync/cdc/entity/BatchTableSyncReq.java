/*
 * Mutable request bean naming an owner, table group, target database and parameter string for a
 * sync over several tables. Every field is a String that is stored and returned unchanged, with no
 * validation, so unset fields stay null.
 */
package kd.bos.entitysync.cdc.entity;

public class BatchTableSyncReq {
    private String owner;
    private String tableGroup;
    /**
     * One string holds all the candidate tables, and no splitting is done here.
     */
    private String candidateTables;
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

    public String getCandidateTables() {
        return candidateTables;
    }

    public void setCandidateTables(String candidateTables) {
        this.candidateTables = candidateTables;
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
