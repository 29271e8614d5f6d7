/*
 * Kinds of data source, each with a number equal to its constant name.
 */
package kd.epm.epbs.common.enums;

public enum DataSourceTypeEnum {
    MDD("MDD"),
    MDDX("MDDX"),
    RELATION("RELATION");

    private final String number;

    DataSourceTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
