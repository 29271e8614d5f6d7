package kd.epm.epbs.business.bd;

import java.io.Serializable;
import java.util.Set;

/**
 * What a model F7 may show: the models the user may use (null when not limited).
 */
public class F7ParamContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Set<Long> limitedModelIds;

    public F7ParamContext(Set<Long> limitedModelIds) {
        this.limitedModelIds = limitedModelIds;
    }

    public Set<Long> getLimitedModelIds() {
        return limitedModelIds;
    }
}
