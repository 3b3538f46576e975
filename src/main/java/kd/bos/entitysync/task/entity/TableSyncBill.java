/*
 * Mutable bean for one row of the table sync config. It carries the source and target routes, the
 * table name, the sync status and its update time, a task id and an error message. The entity sync
 * tests load such a bill by id and read its task id back. That tells them whether a normal run, a
 * retry or a re-initialisation gave the row a task, or left it without one.
 */
package kd.bos.entitysync.task.entity;

import java.util.Date;

/**
 * One table sync config row.
 */
public class TableSyncBill {
    private long id;
    private String sourceRoute;
    private String targetRoute;
    private String syncStatus;
    private Date updateTime;
    private String table;
    private String taskID;
    private String errorMsg;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getTaskID() {
        return taskID;
    }

    public void setTaskID(String taskID) {
        this.taskID = taskID;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
