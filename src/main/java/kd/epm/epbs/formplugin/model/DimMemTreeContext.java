/*
 * Immutable tree context carrying the model, dimension and view a member tree is built for; the
 * model id is a primitive, while the boxed dimension and view ids may be null.
 */
package kd.epm.epbs.formplugin.model;

import kd.epm.epbs.common.tree.DynamicTreeContext;

public class DimMemTreeContext extends DynamicTreeContext {
    private final long modelId;
    private final Long dimensionId;
    private final Long viewId;

    public DimMemTreeContext(long modelId, Long dimensionId, Long viewId) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.viewId = viewId;
    }

    public long getModelId() {
        return modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public Long getViewId() {
        return viewId;
    }
}
