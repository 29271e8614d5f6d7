/*
 * Saves, enables and disables biz models of one model, whose id is fixed at construction and whose
 * cache entry is invalidated after each save and each batch. BizModelEnableTask deserializes an
 * instance from its "context" parameter and calls batchEnable with the selected ids. batchEnable
 * may call BizModelInitHelper.createCube, which reads the model's cache before that invalidation.
 */
package kd.epm.epbs.business.model.bizmodel;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.OlapServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.DataSourceTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.StringUtils;

public class BizModelService implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long modelId;

    public BizModelService(long modelId) {
        this.modelId = modelId;
    }

    /**
     * Saves the model, then its field rows under its id; stored rows no longer in the list are deleted, except From and Route
     * rows, which the form does not show.
     */
    public long save(DynamicObject bizModel, List<DynamicObject> fields) {
        // The model is saved first so that the id read next is set even for a new model, before
        // the field rows point at it.
        SaveServiceHelper.save(new DynamicObject[]{bizModel});
        long id = bizModel.getLong("id");
        fields.forEach(field -> field.set("bizmodel", id));
        // The ids to keep are those of the given rows plus the stored From and Route rows; for
        // stored rows A, B and a Route row R with fields [A, C], rows A, C and R stay and B is
        // deleted.
        List<Object> ids = fields.stream().map(field -> field.get("id")).collect(Collectors.toList());
        QueryServiceHelper.query("epbs_relationmodelentity", "id", new QFilter("bizmodel", "=", id).and("dimension.dtypeid.type", "in",
                Arrays.asList(DimTypeEnum.From.getValue(), DimTypeEnum.Route.getValue())).toArray()).forEach(field -> ids.add(field.get("id")));
        DeleteServiceHelper.delete("epbs_relationmodelentity", new QFilter("bizmodel", "=", id).and("id", "not in", ids).toArray());
        // Fields are saved after the delete, so rows removed from the list are gone before the
        // kept ones are written.
        SaveServiceHelper.save(fields.toArray(new DynamicObject[0]));
        EpbsModelCacheHelper.invalidateModelKeyById(modelId);
        return id;
    }

    /**
     * Enables (cube number from the model number, a missing cube created for a multi-dimensional model, fields synced) or
     * disables each model; a model that a model-type field of another model selects stays enabled. Returns the message per
     * model that was not changed.
     */
    public Map<Long, String> batchEnable(boolean enable, Long[] ids) {
        // Only refused models get an entry, so an empty map means every model was changed.
        Map<Long, String> result = new HashMap<>(ids.length);
        for (Long id : ids) {
            DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(id, "epbs_bizmodel");
            // Looks for a field of another biz model that selects this one; a model selecting
            // itself is excluded by the second condition.
            DynamicObject ref = QueryServiceHelper.queryOne("epbs_relationmodelentity", "bizmodel.name as name",
                    new QFilter("selectmodelid", "=", id).and("bizmodel", "<>", id).toArray());
            // A reference blocks only disabling; enabling goes ahead even when the model is
            // referenced.
            if (!enable && ref != null) {
                result.put(id, String.format(ResManager.loadKDString("模型已被“%s”引用，不能禁用。", "BizModelService_0", "epm-epbs-business"), ref.getString("name")));
                continue;
            }
            bizModel.set("enable", enable ? "1" : "0");
            // The cube number is filled only when empty, so a model numbered "BM01" without one
            // gets "BM01" and an existing cube number is kept.
            if (enable && StringUtils.isEmpty(bizModel.getString("cubenumber"))) {
                bizModel.set("cubenumber", bizModel.getString("number"));
            }
            String storage = bizModel.getString("storagedbtype");
            // A cube is created only on enable, for MDD or MDDX storage, and only when no cube
            // with that number exists yet.
            if (enable && (DataSourceTypeEnum.MDD.getNumber().equals(storage) || DataSourceTypeEnum.MDDX.getNumber().equals(storage))
                    && OlapServer.getCube(bizModel.getString("cubenumber")) == null) {
                BizModelInitHelper.createCube(modelId, id, bizModel.getString("cubenumber"));
            }
            DynamicObject[] fields = BusinessDataServiceHelper.load("epbs_relationmodelentity", "id,isenable", new QFilter("bizmodel", "=", id).toArray());
            // Each field becomes isenable or enable: enabling turns every field on, while
            // disabling leaves every field's flag unchanged.
            Arrays.stream(fields).forEach(field -> field.set("isenable", field.getBoolean("isenable") || enable));
            SaveServiceHelper.save(new DynamicObject[]{bizModel});
            SaveServiceHelper.save(fields);
        }
        // Runs once per batch, even when every model was refused.
        EpbsModelCacheHelper.invalidateModelKeyById(modelId);
        return result;
    }
}
