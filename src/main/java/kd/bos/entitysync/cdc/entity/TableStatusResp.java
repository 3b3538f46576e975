/*
 * Response carrying one table's status alongside the inherited error field.
 */
package kd.bos.entitysync.cdc.entity;

public class TableStatusResp extends CDCResp {

    private TableStatus status;

    public void setStatus(TableStatus status) {
        this.status = status;
    }

    public TableStatus getStatus() {
        return status;
    }
}
