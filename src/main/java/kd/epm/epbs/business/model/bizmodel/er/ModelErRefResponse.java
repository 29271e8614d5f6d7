/*
 * Result of a reference check: it holds whether data exists and the referencing model's display
 * name, and treats a non-null name as a found reference.
 */
package kd.epm.epbs.business.model.bizmodel.er;

public class ModelErRefResponse {
    private final boolean hasData;
    private final String refTypeName;

    public ModelErRefResponse(boolean hasData, String refTypeName) {
        this.hasData = hasData;
        this.refTypeName = refTypeName;
    }

    /**
     * True when data exists, when a reference was found, or both.
     */
    public boolean getErrorFlag() {
        return hasData || getHasRef();
    }

    public boolean getHasData() {
        return hasData;
    }

    public boolean getHasRef() {
        return refTypeName != null;
    }

    public String getRefTypeName() {
        return refTypeName;
    }
}
