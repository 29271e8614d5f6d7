/*
 * Stores and reads a base-data member map in the page cache, serialized under "basedata_member_"
 * plus the field id so that each field has its own entry; a missing entry reads back as null.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import java.util.Map;

import kd.bos.form.IPageCache;
import kd.epm.epbs.business.model.bizmodel.er.RelationViewBaseDatasBean;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public interface IBizRelationFrom {
    String BASEDATA_MEMBER_CACHE = "basedata_member_";

    default void cacheBaseDataMember(IPageCache pageCache, Map<String, RelationViewBaseDatasBean> members, long fieldId) {
        pageCache.put(BASEDATA_MEMBER_CACHE + fieldId, ObjectSerialUtil.toByteSerialized(members));
    }

    @SuppressWarnings("unchecked")
    default Map<String, RelationViewBaseDatasBean> getBaseDataMember(IPageCache pageCache, long fieldId) {
        String serial = pageCache.get(BASEDATA_MEMBER_CACHE + fieldId);
        return serial == null ? null : (Map<String, RelationViewBaseDatasBean>) ObjectSerialUtil.deSerializedBytes(serial);
    }
}
