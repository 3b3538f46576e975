/*
 * Lists the sync states, each with its stored code and localized display text; valueOfStatus turns
 * a code back into a state.
 */
package kd.bos.entitysync.common;

import java.util.Locale;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * @description 同步中：RUNNING；准备中：PREPARE；完成：FINISH；失败：FAIL；未配置：UNCONFIG；
 */
public enum SyncStatusEnum {

    //未配置
    UNCONFIG("UNCONFIG", new MultiLangEnumBridge("未配置", "SyncStatusEnum_1", "bos-bdsync")),
    //同步中
    RUNNING("RUNNING", new MultiLangEnumBridge("同步中", "SyncStatusEnum_2", "bos-bdsync")),
    //同步失败
    FAILED("FAIL", new MultiLangEnumBridge("同步失败", "SyncStatusEnum_3", "bos-bdsync")),
    //完成
    FINISHED("FINISH", new MultiLangEnumBridge("已完成", "SyncStatusEnum_4", "bos-bdsync")),
    //准备中
    PREPARE("PREPARE", new MultiLangEnumBridge("准备中", "SyncStatusEnum_5", "bos-bdsync"));

    /**
     * Code matched by valueOfStatus; for FAILED and FINISHED it is FAIL and FINISH, not the
     * constant name.
     */
    private String status;
    private MultiLangEnumBridge desc;

    SyncStatusEnum(String status, MultiLangEnumBridge desc) {
        this.status = status;
        this.desc = desc;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Returns the localized text held by the bridge.
     */
    public String getDesc() {
        return desc.getDescription();
    }

    /**
     * Compares codes without regard to case, so finish gives FINISHED while FINISHED gives null; a
     * null status throws NullPointerException.
     */
    public static SyncStatusEnum valueOfStatus(String status) {
        SyncStatusEnum[] values = SyncStatusEnum.values();
        for (SyncStatusEnum syncStatusEnum : values) {
            if (syncStatusEnum.getStatus().toLowerCase(Locale.ENGLISH).equals(status.toLowerCase(Locale.ENGLISH))) {
                return syncStatusEnum;
            }
        }
        return null;
    }
}
