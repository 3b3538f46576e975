/*
 * Filter, sort and paging criteria for listing table sync statuses. Every field is a reference
 * type, so any criterion that is not set stays null.
 */
package kd.bos.entitysync.cdc.entity;

public class TableSyncStatusListReq {

    private String owner;
    private String tarDB;
    private String tableName;
    private String tableGroup;
    /**
     * Boxed Boolean, so it can be left null instead of being forced to false.
     */
    private Boolean initiated;
    // 失败，true代表失败，false代表未失败
    private Boolean failed;
    /**
     * No default or range check: page and pageSize stay null unless set, and zero or negative
     * values are stored as given.
     */
    private Integer page;
    private Integer pageSize;
    /**
     * Stored as given, with no validation.
     */
    private String orderBy;

    /**
     * Leaves every field null.
     */
    public TableSyncStatusListReq() {

    }

    /**
     * Sets only owner and tarDB; the other filters and paging stay null.
     */
    public TableSyncStatusListReq(String owner, String tarDB) {
        this.owner = owner;
        this.tarDB = tarDB;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getTarDB() {
        return tarDB;
    }

    public void setTarDB(String tarDB) {
        this.tarDB = tarDB;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableGroup() {
        return tableGroup;
    }

    public void setTableGroup(String tableGroup) {
        this.tableGroup = tableGroup;
    }

    public Boolean getInitiated() {
        return initiated;
    }

    public void setInitiated(Boolean initiated) {
        this.initiated = initiated;
    }

    public Boolean getFailed() {
        return failed;
    }

    public void setFailed(Boolean failed) {
        this.failed = failed;
    }

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
