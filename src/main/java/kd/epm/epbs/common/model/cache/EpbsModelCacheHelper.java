package kd.epm.epbs.common.model.cache;

import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EpbsModelCacheHelper {

    public static EpbsModelCache get(long modelId) {
        return new EpbsModelCache(BusinessDataServiceHelper.loadSingle(modelId, "epbs_model"));
    }
}
