/*
 * Decides whether a synced field of a biz model is held. It checks the model's data table for rows
 * and looks for a model-type field of another model that selects this model, then packs both
 * answers into a ModelErRefResponse for the caller.
 */
package kd.epm.epbs.business.model.bizmodel.er;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.common.model.bean.BizModelBean;

public class BizModelErServiceHelper {

    /**
     * A synced field is held when its model's table has data, or when a model-type field of another model selects its model.
     */
    public static ModelErRefResponse checkHasRefCommon(long fieldId, BizModelBean bizModel) {
        boolean hasData = BizModelServiceHelper.isBizModelExistDataInDb(0L, bizModel.getId());
        // The field itself is left out by id, so its own selection never counts. queryOne yields
        // at most one referencing row, so at most one referencing model is named.
        DynamicObject ref = QueryServiceHelper.queryOne("epbs_relationmodelentity", "bizmodel",
                new QFilter("selectmodelid", "=", bizModel.getId()).and("id", "<>", fieldId).toArray());
        String refTypeName = null;
        if (ref != null) {
            // A referencing row whose model can't be found still counts as a reference, with an
            // empty name in the message.
            DynamicObject refModel = QueryServiceHelper.queryOne("epbs_bizmodel", "name", new QFilter("id", "=", ref.getLong("bizmodel")).toArray());
            refTypeName = String.format(ResManager.loadKDString("模型“%s”", "BizModelErServiceHelper_0", "epm-epbs-business"),
                    refModel == null ? "" : refModel.getString("name"));
        }
        return new ModelErRefResponse(hasData, refTypeName);
    }
}
