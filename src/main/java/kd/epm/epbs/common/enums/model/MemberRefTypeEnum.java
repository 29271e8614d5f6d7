/*
 * How a member is referenced, each way stored as "1" or "2".
 */
package kd.epm.epbs.common.enums.model;

public enum MemberRefTypeEnum {
    ADDNEW("1"),
    SHARE("2");

    private final String value;

    MemberRefTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
