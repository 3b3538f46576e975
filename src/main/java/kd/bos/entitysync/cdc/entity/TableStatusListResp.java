package kd.bos.entitysync.cdc.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * Table statuses CDC lists, under the JSON key info_list.
 */
public class TableStatusListResp extends CDCResp {
    @JSONField(name = "info_list")
    private List<TableStatus> infoList;

    public List<TableStatus> getInfoList() {
        return infoList;
    }

    public void setInfoList(List<TableStatus> infoList) {
        this.infoList = infoList;
    }
}
