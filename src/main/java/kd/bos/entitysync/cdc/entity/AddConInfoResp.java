package kd.bos.entitysync.cdc.entity;

/**
 * Id of the connection CDC added. Errors arrive through the inherited cdcError field.
 */
public class AddConInfoResp extends CDCResp {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
