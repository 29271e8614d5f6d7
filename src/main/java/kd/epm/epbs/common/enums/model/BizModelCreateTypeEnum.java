/*
 * Ways a biz model can be created, each stored as a value from "1" to "5".
 */
package kd.epm.epbs.common.enums.model;

public enum BizModelCreateTypeEnum {
    ADDDMIN("1"),
    SELECTDIM("2"),
    BUSINESSDIM("3"),
    CONSOLIDATION("4"),
    NEW_FIELD("5");

    private final String value;

    BizModelCreateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
