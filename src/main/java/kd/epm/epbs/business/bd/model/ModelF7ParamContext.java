package kd.epm.epbs.business.bd.model;

import java.util.Set;

import kd.epm.epbs.business.bd.F7ParamContext;

/**
 * A model F7 context whose limit is always a set, every model of the app for a super user.
 */
public class ModelF7ParamContext extends F7ParamContext {
    private static final long serialVersionUID = 1L;

    public ModelF7ParamContext(Set<Long> limitedModelIds) {
        super(limitedModelIds);
    }
}
