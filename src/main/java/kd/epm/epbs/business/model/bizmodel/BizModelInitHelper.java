/*
 * Writes dimension members into OLAP cubes. updateOLAPBase takes the members of one dimension with
 * the given numbers under one view group and saves them into the existing cube of every biz model
 * of the model; createCube makes a new cube and fills it with all members of each dimension that
 * the biz model's relation fields reference. Both go through saveMembers, which reads members from
 * the dimension type's member entity, resolves each parent id to a number and saves each member
 * into every cube as a share or plain member.
 */
package kd.epm.epbs.business.model.bizmodel;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.olap.OlapServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.model.MemberRefTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class BizModelInitHelper {

    /**
     * 把视图组内指定编码的成员同步到模型各业务模型的多维库
     */
    public static void updateOLAPBase(long modelId, Long dimensionId, Long viewGpId, Set<String> numbers) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        QFilter qFilter = new QFilter("dimension", "=", dimensionId).and("number", "in", numbers).and("view.parent", "=", viewGpId);
        // Biz models whose cube number has no cube give null from getCube and are dropped, so only
        // existing cubes are written.
        saveMembers(modelCache.getBizModelCollection().stream().map(bizModel -> OlapServer.getCube(bizModel.getCube()))
                .filter(Objects::nonNull).collect(Collectors.toList()), modelCache.getDimensionById(dimensionId), qFilter);
    }

    /**
     * Creates the cube with the members of each dimension that a field of the biz model takes.
     */
    public static void createCube(long modelId, long bizModelId, String cubeNumber) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        // Only the newly created cube is filled, wrapped in a one-element list so saveMembers can
        // take it.
        Collection<OlapServer.Cube> cubes = Collections.singletonList(OlapServer.createCube(cubeNumber));
        // Dimension 0 marks a field without a dimension and is skipped; distinct saves each
        // dimension once even when several fields use it.
        QueryServiceHelper.query("epbs_relationmodelentity", "dimension", new QFilter("bizmodel", "=", bizModelId).toArray()).stream()
                .map(field -> field.getLong("dimension")).filter(id -> id != 0).distinct()
                .forEach(id -> saveMembers(cubes, modelCache.getDimensionById(id), new QFilter("dimension", "=", id)));
    }

    private static void saveMembers(Collection<OlapServer.Cube> cubes, DimensionBean dimension, QFilter qFilter) {
        String entity = dimension.getDimType().getMemberTreemodel();
        DynamicObjectCollection members = QueryServiceHelper.query(entity, "number,parent,reftype", qFilter.toArray());
        // Parent numbers are read in one query for all members; a parent id with no matching row
        // maps to null, and that member is saved with a null parent.
        Map<Long, String> parentNumbers = QueryServiceHelper.query(entity, "id,number",
                new QFilter("id", "in", members.stream().map(m -> m.getLong("parent")).collect(Collectors.toSet())).toArray())
                .stream().collect(Collectors.toMap(p -> p.getLong("id"), p -> p.getString("number")));
        for (OlapServer.Cube cube : cubes) {
            for (DynamicObject member : members) {
                String parent = parentNumbers.get(member.getLong("parent"));
                // Only a reftype equal to the SHARE value saves a share member; any other value,
                // null included, saves a plain member.
                if (MemberRefTypeEnum.SHARE.getValue().equals(member.getString("reftype"))) {
                    cube.saveShareMember(dimension.getNumber(), member.getString("number"), parent);
                } else {
                    cube.saveMember(dimension.getNumber(), member.getString("number"), parent);
                }
            }
        }
    }
}
