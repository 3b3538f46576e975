/*
 * Names the two ways a data source can be reached, OPENAPI or BOS, each with a code equal to its
 * constant name.
 */
package kd.bos.entitysync.common;

import java.util.Locale;

/**
 * @description: 数据来源配置类型
 */
public enum DataSourceEnum {

    OPENAPI("OPENAPI"),//通过配置openapi访问数据源
    BOS("BOS");//通过配置bos数据字典访问数据源

    private String code;

    DataSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Matches codes without regard to case and returns null when nothing matches; a null code
     * throws NullPointerException.
     */
    public static DataSourceEnum valueOfCode(String code) {
        DataSourceEnum[] values = DataSourceEnum.values();
        for (DataSourceEnum value : values) {
            if (value.getCode().toLowerCase(Locale.ENGLISH).equals(code.toLowerCase(Locale.ENGLISH))) {
                return value;
            }
        }
        return null;
    }

}
