package kd.epm.epbs.common.model.cache;

import kd.bos.dataentity.entity.DynamicObject;

public class EpbsModelCache {
    private final DynamicObject model;

    public EpbsModelCache(DynamicObject model) {
        this.model = model;
    }

    public DynamicObject getModelObject() {
        return model;
    }
}
