/*
 * Data types of biz model ER columns, each keyed by a code equal to its name.
 */
package kd.epm.epbs.common.enums;

public enum BizModelErDataTypeEnum {
    STRING("STRING"),
    NUMBER("NUMBER"),
    ENUMTP("ENUMTP");

    private final String code;

    BizModelErDataTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Exact, case-sensitive match on the code; any other code, null included, gives null.
     */
    public static BizModelErDataTypeEnum getBizModelErTypeEnum(String code) {
        for (BizModelErDataTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
