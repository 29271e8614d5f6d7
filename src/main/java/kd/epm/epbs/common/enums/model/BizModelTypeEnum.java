/*
 * Biz model types keyed by stored value, with a flag that only MUITL sets.
 */
package kd.epm.epbs.common.enums.model;

public enum BizModelTypeEnum {
    MUITL("1", true),
    RELATION("2", false);

    private final String value;
    private final boolean muitlModel;

    BizModelTypeEnum(String value, boolean muitlModel) {
        this.value = value;
        this.muitlModel = muitlModel;
    }

    public String getValue() {
        return value;
    }

    public boolean isMuitlModel() {
        return muitlModel;
    }

    /**
     * Exact match on the value; an unknown or null value gives null.
     */
    public static BizModelTypeEnum getBizModelType(String value) {
        for (BizModelTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
