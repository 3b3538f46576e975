/*
 * Serializable data holder for one table's sync state within a task, carrying identifiers, status
 * and failure text through plain getters and setters that store values as given, without
 * validation.
 */
package kd.bos.entitysync.task.entity;

import java.io.Serializable;

public class EntitySyncEntry
  implements Serializable
{
  /**
   * Primitive longs, so an id that was never set reads as 0 rather than null.
   */
  private long id;
  private long entryId;
  private String table;
  /**
   * A free-form string; nothing in this class ties it to the codes of either status enum.
   */
  private String tableSyncStatus;
  private String taskID;
  private String failMsg;

  public long getId()
  {
    return this.id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public long getEntryId() {
    return this.entryId;
  }

  public void setEntryId(long entryId) {
    this.entryId = entryId;
  }

  public String getTable() {
    return this.table;
  }

  public void setTable(String table) {
    this.table = table;
  }

  public String getTableSyncStatus() {
    return this.tableSyncStatus;
  }

  public void setTableSyncStatus(String tableSyncStatus) {
    this.tableSyncStatus = tableSyncStatus;
  }

  public String getTaskID() {
    return this.taskID;
  }

  public void setTaskID(String taskID) {
    this.taskID = taskID;
  }

  public String getFailMsg() { return this.failMsg; }

  public void setFailMsg(String failMsg)
  {
    this.failMsg = failMsg;
  }
}
