package kd.bos.entitysync.cdc.entity;

/**
 * Id of the table entry CDC added or resumed. Errors arrive through the inherited cdcError field.
 */
public class TableSyncResp extends CDCResp {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
