/*
 * Pairs connection info with optional paging parameters, both set only through the constructors
 * since there are no setters.
 */
package kd.bos.entitysync.cdc.entity;

public class CDCConInfoReq {

    private CDCConInfo cdcConInfo;
    private CDCPageParam pageParam;

    /**
     * Leaves pageParam null, so getPageParam returns null.
     */
    public CDCConInfoReq(CDCConInfo cdcConInfo) {
        this.cdcConInfo = cdcConInfo;
    }
    public CDCConInfoReq(CDCConInfo cdcConInfo, CDCPageParam pageParam) {
        this.cdcConInfo = cdcConInfo;
        this.pageParam = pageParam;
    }

    public CDCConInfo getCdcConInfo() {
        return cdcConInfo;
    }

    public CDCPageParam getPageParam() {
        return pageParam;
    }
}
