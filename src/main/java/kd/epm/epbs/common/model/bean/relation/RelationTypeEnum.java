/*
 * Maps relation kinds to the string codes "1" to "4" and back.
 */
package kd.epm.epbs.common.model.bean.relation;

public enum RelationTypeEnum {
    DIMLIB("1"),
    MODEL("2"),
    BASICDATA("3"),
    NOTHING("4");

    private final String type;

    RelationTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Linear scan over the four constants; an unknown or null code returns null, e.g. "5" gives
     * null.
     */
    public static RelationTypeEnum getByType(String type) {
        for (RelationTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
