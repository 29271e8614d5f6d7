/*
 * Dimension types keyed by value, each with a flag for whether it has a data type; Period, Year,
 * From and Route do not.
 */
package kd.epm.epbs.common.enums.model;

public enum DimTypeEnum {
    Entity("1", true),
    Account("2", true),
    Period("3", false),
    Year("4", false),
    Scenario("5", true),
    Version("6", true),
    Currency("7", true),
    Custom("8", true),
    From("9", false),
    Route("10", false);

    private final String value;
    private final boolean dataType;

    DimTypeEnum(String value, boolean dataType) {
        this.value = value;
        this.dataType = dataType;
    }

    public String getValue() {
        return value;
    }

    public boolean hasDataType() {
        return dataType;
    }

    /**
     * An unmatched or null value maps to Custom rather than null; "10" gives Route and "11" gives
     * Custom.
     */
    public static DimTypeEnum getByValue(String value) {
        for (DimTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return Custom;
    }
}
