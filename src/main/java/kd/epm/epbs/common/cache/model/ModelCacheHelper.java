/*
 * Entry point to the model cache: returns a model's cache entry or only its base model bean.
 */
package kd.epm.epbs.common.cache.model;

import kd.epm.epbs.common.bean.BaseModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class ModelCacheHelper {

    public static ModelCache get(long modelId) {
        return EpbsModelCacheHelper.get(modelId);
    }

    public static BaseModelBean getModel(long modelId) {
        // Dereferences the entry directly, so the cache must return one for this id.
        return get(modelId).getModel();
    }
}
