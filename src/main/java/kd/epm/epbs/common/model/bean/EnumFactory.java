/*
 * Queries the id, number and name of every epbs_enum record whose model equals the given model id,
 * with no ordering applied.
 */
package kd.epm.epbs.common.model.bean;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EnumFactory {

    public DynamicObjectCollection getEnumNumberAndNameList(long modelId) {
        return QueryServiceHelper.query("epbs_enum", "id,number,name", new QFilter("model", "=", modelId).toArray());
    }
}
