package kd.epm.epbs.business.bd;

import java.io.Serializable;
import java.util.Set;

/**
 * What a model F7 may show: the app it opens in, and the models the user may use (null when not limited).
 */
public class F7ParamContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String appId;
    private final Set<Long> limitedModelIds;

    public F7ParamContext(String appId, Set<Long> limitedModelIds) {
        this.appId = appId;
        this.limitedModelIds = limitedModelIds;
    }

    public String getAppId() {
        return appId;
    }

    public Set<Long> getLimitedModelIds() {
        return limitedModelIds;
    }
}
