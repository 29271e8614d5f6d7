/*
 * Creates the consolidation scheme of a structure view, at most one per view. It resolves both
 * entity names through the model cache and returns early when a scheme for the view exists.
 * Otherwise it copies the view's model, dimension, number and name into a new scheme and saves it.
 */
package kd.epm.epbs.business.model.dimension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

public class ConsolidationServiceHelper {

    /**
     * 为合并视图创建合并方案，已有方案时不再创建
     */
    public static void createConsolidation(EpbsModelCache modelCache, long viewId) {
        String entity = modelCache.getMetaDataEntity("epbs_consolidation");
        // This check makes a repeated call for the same view do nothing instead of adding a second
        // scheme.
        if (QueryServiceHelper.exists(entity, new QFilter("view", "=", viewId).toArray())) {
            return;
        }
        DynamicObject view = BusinessDataServiceHelper.loadSingle(viewId, modelCache.getMetaDataEntity("epbs_struct_view"));
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject(entity);
        scheme.set("model", view.get("model"));
        scheme.set("dimension", view.get("dimension"));
        scheme.set("view", view);
        scheme.set("number", view.getString("number"));
        scheme.set("name", view.get("name"));
        SaveServiceHelper.save(new DynamicObject[]{scheme});
    }
}
