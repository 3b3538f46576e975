/*
 * Base response holding a single error value, which the payload-carrying responses extend.
 */
package kd.bos.entitysync.cdc.entity;

public class CDCResp {
    private CDCError cdcError;

    public CDCError getCdcError() {
        return cdcError;
    }

    public void setCdcError(CDCError cdcError) {
        this.cdcError = cdcError;
    }
}
