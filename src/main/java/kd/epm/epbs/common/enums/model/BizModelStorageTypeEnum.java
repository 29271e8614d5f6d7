/*
 * Storage type of a biz model: "0" for stored, "1" for dynamic calculation.
 */
package kd.epm.epbs.common.enums.model;

public enum BizModelStorageTypeEnum {
    STORED("0"),
    DYNAMIC_CALC("1");

    private final String value;

    BizModelStorageTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
