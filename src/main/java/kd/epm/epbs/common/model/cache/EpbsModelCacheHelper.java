package kd.epm.epbs.common.model.cache;

import kd.bos.cache.ThreadCache;

public class EpbsModelCacheHelper {

    private static String key(long modelId) {
        return "epbs_model_cache_" + modelId;
    }

    public static EpbsModelCache get(long modelId) {
        return ThreadCache.get(key(modelId), () -> new EpbsModelCache(modelId));
    }

    /**
     * Reloads the model from the store, for a page that has just changed its dimensions or views.
     */
    public static EpbsModelCache getCacheClearThreadOnlyForBuildModel(long modelId) {
        invalidateModelKeyById(modelId);
        return get(modelId);
    }

    public static void invalidateModelKeyById(long modelId) {
        ThreadCache.remove(key(modelId));
    }
}
