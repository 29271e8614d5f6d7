/*
 * Fixed operation types that implement IOperationTypeInfo, so callers can treat them the same way
 * as OperationTypeInfo objects built at runtime. Each pairs a lowercase type code with a
 * multi-language name.
 */
package kd.epm.epbs.common.enums;

import kd.epm.epbs.common.bean.IOperationTypeInfo;

public enum OperationTypeEnum implements IOperationTypeInfo {
    SAVE("save", new MultiLangEnumBridge("保存", "OperationTypeEnum_0", "epm-epbs-common")),
    ENABLE("enable", new MultiLangEnumBridge("启用", "OperationTypeEnum_1", "epm-epbs-common")),
    DISABLE("disable", new MultiLangEnumBridge("禁用", "OperationTypeEnum_2", "epm-epbs-common")),
    IMPORT("import", new MultiLangEnumBridge("导入", "OperationTypeEnum_3", "epm-epbs-common")),
    EXPORT("export", new MultiLangEnumBridge("导出", "OperationTypeEnum_4", "epm-epbs-common"));

    private final String type;
    private final MultiLangEnumBridge name;

    OperationTypeEnum(String type, MultiLangEnumBridge name) {
        this.type = type;
        this.name = name;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getNameString() {
        // The name is loaded on every call rather than once, so the text is not fixed when the
        // enum loads.
        return name.getDescription();
    }
}
