/*
 * Data types a model field can have, each with a code, a multi-language label and a flag for
 * whether a metric of that type supports dynamic calculation.
 */
package kd.epm.epbs.common.enums.model;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum ModelFieldDataTypeEnum {
    DIMENSION("DIMENSION", new MultiLangEnumBridge("维度", "ModelFieldDataTypeEnum_0", "epm-epbs-common"), false),
    ENUMTP("ENUMTP", new MultiLangEnumBridge("枚举", "ModelFieldDataTypeEnum_1", "epm-epbs-common"), false),
    STRING("STRING", new MultiLangEnumBridge("文本型", "ModelFieldDataTypeEnum_2", "epm-epbs-common"), false),
    INTEGER("INTEGER", new MultiLangEnumBridge("整数型", "ModelFieldDataTypeEnum_3", "epm-epbs-common"), true),
    DECIMAL("DECIMAL", new MultiLangEnumBridge("数值型", "ModelFieldDataTypeEnum_4", "epm-epbs-common"), true),
    DATE("DATE", new MultiLangEnumBridge("日期型", "ModelFieldDataTypeEnum_5", "epm-epbs-common"), false),
    BASEDATA("BASEDATA", new MultiLangEnumBridge("基础资料", "ModelFieldDataTypeEnum_6", "epm-epbs-common"), false);

    private final String code;
    private final MultiLangEnumBridge desc;
    /**
     * Only INTEGER and DECIMAL set this flag; dimension, enum, text, date and base-data fields do
     * not.
     */
    private final boolean supportMetricDynamicCalc;

    ModelFieldDataTypeEnum(String code, MultiLangEnumBridge desc, boolean supportMetricDynamicCalc) {
        this.code = code;
        this.desc = desc;
        this.supportMetricDynamicCalc = supportMetricDynamicCalc;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns the bridge rather than text; its getDescription loads the label.
     */
    public MultiLangEnumBridge getDesc() {
        return desc;
    }

    public boolean isSupportMetricDynamicCalc() {
        return supportMetricDynamicCalc;
    }

    /**
     * Exact, case-sensitive match on the code. "DECIMAL" gives DECIMAL, while "decimal" or null
     * gives null, so callers must handle a missing type.
     */
    public static ModelFieldDataTypeEnum getByCode(String code) {
        for (ModelFieldDataTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
