/*
 * Enumerates the three states of setting up a CDC connection, pairing each stable code string with
 * a multi-language description.
 */
package kd.bos.entitysync.task.entity;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum CDCConnInfoStatusEnum
{
  PREPARE("PREPARE", new MultiLangEnumBridge("建立连接准备中", "CDCConnInfoStatusEnum_1", "bos-bdsync")),
  SUCCESS("SUCCESS", new MultiLangEnumBridge("建立连接成功", "CDCConnInfoStatusEnum_2", "bos-bdsync")),
  FAIL("FAIL", new MultiLangEnumBridge("建立连接失败", "CDCConnInfoStatusEnum_3", "bos-bdsync"));

  private String code;
  private MultiLangEnumBridge desc;

  private CDCConnInfoStatusEnum(String code, MultiLangEnumBridge desc) {
    this.code = code;
    this.desc = desc;
  }

  public String getCode() {
    return this.code;
  }

  public String getDesc() {
    // Looks the text up through the bridge on each call instead of storing a resolved string.
    return this.desc.getDescription();
  }
}
