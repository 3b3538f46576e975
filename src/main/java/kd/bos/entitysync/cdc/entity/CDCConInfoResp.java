/*
 * Response carrying connection info alongside the error field inherited from CDCResp.
 */
package kd.bos.entitysync.cdc.entity;

public class CDCConInfoResp extends CDCResp {
    private CDCConInfo cdcConInfo;

    public CDCConInfo getCdcConInfo() {
        return cdcConInfo;
    }

    public void setCdcConInfo(CDCConInfo cdcConInfo) {
        this.cdcConInfo = cdcConInfo;
    }

}
