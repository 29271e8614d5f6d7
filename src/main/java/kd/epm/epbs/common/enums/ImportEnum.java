/*
 * Import types, each with its stored index, "1" or "2".
 */
package kd.epm.epbs.common.enums;

public enum ImportEnum {
    IMPORTTYPE_NEW("1"), IMPORTTYPE_ADDANDUPADTA("2");

    private final String index;

    ImportEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
