/*
 * Deserialised reply that lists connections, inheriting CDCResp; the list comes from info_list and
 * is null when that key is absent.
 */
package kd.bos.entitysync.cdc.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * Connections CDC lists, under the JSON key info_list.
 */
public class CDCConInfoListResp extends CDCResp {
    @JSONField(name = "info_list")
    private List<CDCConInfo> infoList;

    public List<CDCConInfo> getInfoList() {
        return infoList;
    }

    public void setInfoList(List<CDCConInfo> infoList) {
        this.infoList = infoList;
    }
}
