/*
 * Reads, deletes and inserts role assignment rows. The history query returns role and user columns
 * for the given roles and user type, ordered by id. Delete hands the filter straight to the delete
 * service. Assignment builds one new row per role and user pair and saves all rows in a single
 * call, without reading or removing existing rows.
 */
package kd.epm.epbs.business.permission.assign;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.ModelUserTypeEnum;

/**
 * Users or user groups assigned to data roles, one "epbs_datarole_user" row per role and user (or group).
 */
public class DataRoleAssignUserOrUserGpService {
    private static final String ENTITY = "epbs_datarole_user";

    public DynamicObjectCollection getHistoryAssignRecords(Set<Long> roleIds, ModelUserTypeEnum userType) {
        // Ordered by row id, so earlier assignments come first.
        return QueryServiceHelper.query(ENTITY, "role,user", new QFilter[]{new QFilter("role", "in", roleIds),
                new QFilter("usertype", "=", userType.getType())}, "id");
    }

    public void delete(QFilter filter) {
        DeleteServiceHelper.delete(ENTITY, filter.toArray());
    }

    /**
     * A null model leaves the rows valid in every model.
     */
    public void assignUserOrUserGpToRole(Map<Long, List<Long>> role2UserIds, Long modelId, ModelUserTypeEnum userType) {
        List<DynamicObject> rows = new ArrayList<>(16);
        role2UserIds.forEach((roleId, userIds) -> userIds.forEach(userId -> {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("role", roleId);
            row.set("user", userId);
            row.set("usertype", userType.getType());
            // Stored as 0 for a null model.
            row.set("model", modelId == null ? 0L : modelId);
            rows.add(row);
        }));
        // One save for all rows; an empty map leads to an empty array.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
