/*
 * Pairs an operation type code with a multi-language name built at runtime, alongside the fixed
 * OperationTypeEnum constants.
 */
package kd.epm.epbs.common.bean;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public class OperationTypeInfo implements IOperationTypeInfo {
    private final String type;
    private final MultiLangEnumBridge name;

    public OperationTypeInfo(String type, MultiLangEnumBridge name) {
        this.type = type;
        this.name = name;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getNameString() {
        // The name is loaded through the resource manager on every call rather than stored as
        // text.
        return name.getDescription();
    }
}
