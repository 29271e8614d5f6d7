/*
 * Immutable description of one structure view: its id, number, the id of the dimension it belongs
 * to and whether it is that dimension's default. EpbsModelCache builds these from non-group
 * epbs_struct_view rows and filters them by dimensionId.
 */
package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

public class ViewBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long id;
    private final String number;
    private final long dimensionId;
    private final boolean isDefault;

    public ViewBean(long id, String number, long dimensionId, boolean isDefault) {
        this.id = id;
        this.number = number;
        this.dimensionId = dimensionId;
        this.isDefault = isDefault;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
