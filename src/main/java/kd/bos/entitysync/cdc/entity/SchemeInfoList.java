/*
 * Paged scheme list response whose fields fastjson binds from the JSON keys info_list, total and
 * page_count; only the list has accessors in this class.
 */
package kd.bos.entitysync.cdc.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class SchemeInfoList extends CDCResp {
    @JSONField(name = "info_list")
    private List<SchemeInfo> schemeInfoList;
    @JSONField(name = "total")
    private Integer total;
    @JSONField(name = "page_count")
    private Integer pageCount;

    public List<SchemeInfo> getSchemeInfoList() {
        return schemeInfoList;
    }

    public void setSchemeInfoList(List<SchemeInfo> schemeInfoList) {
        this.schemeInfoList = schemeInfoList;
    }
}
