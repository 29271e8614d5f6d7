/*
 * Kinds of model member, user or user group, each with a type code and a multi-language label that
 * is loaded only when it is read.
 */
package kd.epm.epbs.common.enums;

public enum ModelUserTypeEnum {
    USER("user", new MultiLangEnumBridge("用户", "ModelUserTypeEnum_0", "epm-epbs-common")),
    USERGROUP("usergroup", new MultiLangEnumBridge("用户组", "ModelUserTypeEnum_1", "epm-epbs-common"));

    private final String type;
    private final MultiLangEnumBridge desc;

    ModelUserTypeEnum(String type, MultiLangEnumBridge desc) {
        this.type = type;
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public MultiLangEnumBridge getDesc() {
        return desc;
    }
}
