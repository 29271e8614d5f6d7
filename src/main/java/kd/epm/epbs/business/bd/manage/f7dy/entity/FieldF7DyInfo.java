/*
 * Describes a field by number, name and whether it is custom; only the shown number depends on the
 * flag.
 */
package kd.epm.epbs.business.bd.manage.f7dy.entity;

import java.io.Serializable;

public class FieldF7DyInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String fieldNumber;
    private final String fieldName;
    private final boolean custom;

    public FieldF7DyInfo(String fieldNumber, String fieldName, boolean custom) {
        this.fieldNumber = fieldNumber;
        this.fieldName = fieldName;
        this.custom = custom;
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * The alias prefix follows the flag: a custom field "amount" gives "c.amount", any other gives
     * "z.amount".
     */
    public String getShowFieldNumber() {
        return (custom ? "c." : "z.") + fieldNumber;
    }
}
