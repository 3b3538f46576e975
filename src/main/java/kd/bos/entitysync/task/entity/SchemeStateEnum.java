/*
 * Enumerates the states of a sync scheme, from disabled and enabled through preparing, running,
 * halting and halted to failed, pairing each state with a code string and a multi-language
 * description.
 */
package kd.bos.entitysync.task.entity;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum SchemeStateEnum
{
  DISABLED("DISABLED", new MultiLangEnumBridge("禁用", "SchemeStateEnum_1", "bos-bdsync")),

  ENABLED("ENABLED", new MultiLangEnumBridge("启用", "SchemeStateEnum_2", "bos-bdsync")),

  RUNNING("RUNNING", new MultiLangEnumBridge("执行中", "SchemeStateEnum_3", "bos-bdsync")),

  HALTED("HALTED", new MultiLangEnumBridge("暂停", "SchemeStateEnum_4", "bos-bdsync")),

  FAILED("FAILED", new MultiLangEnumBridge("失败", "SchemeStateEnum_5", "bos-bdsync")),
  HALTING("HALTING", new MultiLangEnumBridge("暂停中", "SchemeStateEnum_6", "bos-bdsync")),

  PREPARE("PREPARE", new MultiLangEnumBridge("准备中", "SchemeStateEnum_7", "bos-bdsync"));

  /**
   * Each code equals its constant's name, so getCode() and name() return the same string for every
   * constant here.
   */
  private String code;
  private MultiLangEnumBridge desc;

  private SchemeStateEnum(String code, MultiLangEnumBridge desc) {
    this.code = code;
    this.desc = desc;
  }

  public String getCode() {
    return this.code;
  }

  public String getDesc() {
    return this.desc.getDescription();
  }
}
