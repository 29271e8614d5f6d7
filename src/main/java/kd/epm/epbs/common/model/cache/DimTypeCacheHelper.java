/*
 * Per-thread memo of dimension types read from epbs_dimtype. get() returns the instance kept in
 * ThreadCache under one fixed key, so callers on the same thread share one map and each found id
 * is queried only once.
 */
package kd.epm.epbs.common.model.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;

public class DimTypeCacheHelper {
    private final Map<Long, DimTypeBean> dimTypeMap = new HashMap<>(16);

    public static DimTypeCacheHelper get() {
        // The constructor reference is the factory used when the fixed key has no entry yet.
        return ThreadCache.get("epbs_dimtype_cache", DimTypeCacheHelper::new);
    }

    /**
     * Loaded from the store on first use of each id; null when there is no such dimension type.
     */
    public DimTypeBean getDimTypeById(long id) {
        // computeIfAbsent records nothing when the loader returns null, so an id with no row is
        // queried again on every call.
        return dimTypeMap.computeIfAbsent(id, key -> {
            DynamicObject row = QueryServiceHelper.queryOne("epbs_dimtype", "id,type,membertreemodel,isshowview", new QFilter("id", "=", key).toArray());
            return row == null ? null : new DimTypeBean(DimTypeEnum.getByValue(row.getString("type")),
                    row.getString("membertreemodel"), row.getBoolean("isshowview"));
        });
    }
}
