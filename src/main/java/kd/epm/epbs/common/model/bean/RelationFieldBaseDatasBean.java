package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

/**
 * Immutable serializable holder for one base-data entry of a relation field: a value string, an
 * object id, and custom and enable flags, all set once in the constructor; the boolean getters use
 * the get prefix rather than is.
 */
public class RelationFieldBaseDatasBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String bdValue;
    private final long bdObjectId;
    private final boolean bdIsCustom;
    private final boolean bdEnableFlag;

    public RelationFieldBaseDatasBean(String bdValue, long bdObjectId, boolean bdIsCustom, boolean bdEnableFlag) {
        this.bdValue = bdValue;
        this.bdObjectId = bdObjectId;
        this.bdIsCustom = bdIsCustom;
        this.bdEnableFlag = bdEnableFlag;
    }

    public String getBdValue() {
        return bdValue;
    }

    public long getBdObjectId() {
        return bdObjectId;
    }

    public boolean getBdIsCustom() {
        return bdIsCustom;
    }

    public boolean getBdEnableFlag() {
        return bdEnableFlag;
    }
}
