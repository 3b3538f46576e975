/*
 * Response carrying one scheme's info alongside the inherited error field.
 */
package kd.bos.entitysync.cdc.entity;

public class SchemeInfoResp extends CDCResp {
    private SchemeInfo schemeInfo;

    public SchemeInfo getSchemeInfo() {
        return schemeInfo;
    }

    public void setSchemeInfo(SchemeInfo schemeInfo) {
        this.schemeInfo = schemeInfo;
    }
}
