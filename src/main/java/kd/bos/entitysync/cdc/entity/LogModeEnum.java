/*
 * Two log modes whose codes equal their constant names.
 */
package kd.bos.entitysync.cdc.entity;

import java.util.Locale;

public enum  LogModeEnum {
    /* 订阅 */
    SUBSCRIBE("SUBSCRIBE"),
    /** 拉取 */
    PULL("PULL");

    private String code;
    private LogModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }


    /**
     * Matches case-insensitively by lower-casing both sides with Locale.ENGLISH, so "pull" returns
     * PULL. An unknown code returns null, and a null code throws NullPointerException.
     */
    public static LogModeEnum valueOfCode(String code) {
        LogModeEnum[] values = LogModeEnum.values();
        for (int i = 0; i < values.length; i++) {
            LogModeEnum logMode = values[i];
            if (logMode.getCode().toLowerCase(Locale.ENGLISH).equals(code.toLowerCase(Locale.ENGLISH))) {
                return logMode;
            }
        }
        return null;
    }
}
