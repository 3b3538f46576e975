/*
 * Mutable holder for one entity sync config row and its table entries. ignoreFail has a setter but
 * no getter here. entry is null until setEntry is called; HostExample sets an empty list before
 * adding entries.
 */
package kd.bos.entitysync.task.entity;

import java.util.Date;
import java.util.List;

/**
 * One entity sync config row with its table entries.
 */
public class EntitySyncBill {
    /**
     * Primitive long, so it is 0 until set; HostExample sets it to the row's fid.
     */
    private long id;
    private String entityNumber;
    /**
     * Boxed Boolean, so it stays null unless set.
     */
    private Boolean ignoreFail;
    private String sourceRoute;
    private String targetRoute;
    /**
     * Holds status text such as PREPARE, as HostExample sets it.
     */
    private String syncStatus;
    private Date updateTime;
    private List<EntitySyncEntry> entry;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setIgnoreFail(Boolean ignoreFail) {
        this.ignoreFail = ignoreFail;
    }

    public String getSourceRoute() {
        return sourceRoute;
    }

    public void setSourceRoute(String sourceRoute) {
        this.sourceRoute = sourceRoute;
    }

    public String getTargetRoute() {
        return targetRoute;
    }

    public void setTargetRoute(String targetRoute) {
        this.targetRoute = targetRoute;
    }

    public String getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(String syncStatus) {
        this.syncStatus = syncStatus;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Returns the list itself, so adding to it changes the bill's entries.
     */
    public List<EntitySyncEntry> getEntry() {
        return entry;
    }

    public void setEntry(List<EntitySyncEntry> entry) {
        this.entry = entry;
    }
}
