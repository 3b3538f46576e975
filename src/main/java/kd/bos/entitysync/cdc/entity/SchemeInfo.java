package kd.bos.entitysync.cdc.entity;

/**
 * One listen scheme at CDC: its id and state, a SchemeStateEnum code.
 */
public class SchemeInfo {
    private String id;
    private String state;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
