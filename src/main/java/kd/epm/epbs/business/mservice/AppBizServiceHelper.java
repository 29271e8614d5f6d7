/*
 * Cache operations scoped to one app: proxy binds an app type, and clearCache limits every model
 * lookup to models whose srcappnum is among the numbers that AppTypeEnum.getApps returns for that
 * app. Depending on the operation it invalidates every such model, invalidates one model found by
 * number, or returns a text summary of one model. Problems are returned as failed
 * EpbsOperationResult values, not thrown.
 */
package kd.epm.epbs.business.mservice;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.EpbsOperationResult;

public class AppBizServiceHelper {
    private static final String MODULE = "epm-epbs-business";
    private static final String MODEL_CACHE = "model";
    private final AppTypeEnum app;

    private AppBizServiceHelper(AppTypeEnum app) {
        this.app = app;
    }

    public static AppBizServiceHelper proxy(AppTypeEnum app) {
        return new AppBizServiceHelper(app);
    }

    public EpbsOperationResult clearCache(String operation, String cacheType, String cacheKey) {
        // A proxy built with a null app fails before any query runs.
        if (app == null) {
            return EpbsOperationResult.fail(ResManager.loadKDString("请选择应用。", "AppBizServiceHelper_0", MODULE, new Object[0]));
        }
        List<String> appNums = AppTypeEnum.getApps(app.getAppNum()).stream().map(AppTypeEnum::getAppNum).collect(Collectors.toList());
        QFilter filter = new QFilter("srcappnum", "in", appNums);
        // "clearappcache" ignores cacheType and cacheKey and invalidates each model in the app
        // scope.
        if ("clearappcache".equals(operation)) {
            QueryServiceHelper.query("epbs_model", "id", filter.toArray())
                    .forEach(row -> EpbsModelCacheHelper.invalidateModelKeyById(row.getLong("id")));
            return EpbsOperationResult.success(ResManager.loadKDString("应用缓存已清除。", "AppBizServiceHelper_1", MODULE, new Object[0]), null);
        }
        // Any cache type other than "model" fails here, before the model lookup.
        if (!MODEL_CACHE.equals(cacheType)) {
            return EpbsOperationResult.fail(String.format(ResManager.loadKDString("不支持的缓存类型“%s”。", "AppBizServiceHelper_2", MODULE, new Object[0]), cacheType));
        }
        // The model must both belong to the app scope and have cacheKey as its number.
        DynamicObject model = QueryServiceHelper.queryOne("epbs_model", "id", filter.and(new QFilter("number", "=", cacheKey)).toArray());
        if (model == null) {
            return EpbsOperationResult.fail(String.format(ResManager.loadKDString("应用下不存在模型“%s”。", "AppBizServiceHelper_3", MODULE, new Object[0]), cacheKey));
        }
        // Any operation other than "clear" falls through to the summary below.
        if ("clear".equals(operation)) {
            EpbsModelCacheHelper.invalidateModelKeyById(model.getLong("id"));
            return EpbsOperationResult.success(ResManager.loadKDString("缓存已清除。", "AppBizServiceHelper_4", MODULE, new Object[0]), null);
        }
        EpbsModelCache cache = EpbsModelCacheHelper.get(model.getLong("id"));
        // Model number, a colon, then the dimension numbers joined by commas; for model M1 with
        // dimensions A and B this gives "M1: A,B".
        String value = String.format("%s: %s", cache.getModel().getNumber(), cache.getDimensionMap().values().stream()
                .map(dim -> dim.getNumber()).collect(Collectors.joining(",")));
        return EpbsOperationResult.success(null, value);
    }
}
