/*
 * Cached data of one model: its base bean plus its biz models keyed by id.
 */
package kd.epm.epbs.common.cache.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.epbs.common.bean.BaseModelBean;
import kd.epm.epbs.common.model.bean.AbstractBizModelBean;

public class ModelCache implements Serializable {
    private static final long serialVersionUID = 1L;
    protected BaseModelBean model;
    /**
     * The linked map keeps biz models in insertion order, which getBizModelCollection returns as a
     * live view; the map itself is handed out, so changes made by callers reach the cache.
     */
    protected final Map<Long, AbstractBizModelBean> bizModelMap = new LinkedHashMap<>(16);

    public BaseModelBean getModel() {
        return model;
    }

    public Map<Long, AbstractBizModelBean> getBizModelMap() {
        return bizModelMap;
    }

    public Collection<AbstractBizModelBean> getBizModelCollection() {
        return bizModelMap.values();
    }
}
