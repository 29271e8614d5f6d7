/*
 * Keeps field lookup data in the implementing form's page cache: a per-field combo list under
 * "combo_" plus the field id, and one current field entry. Values are stored serialized and read
 * back as null when absent.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IPageCache;
import kd.epm.epbs.business.bd.manage.f7dy.entity.FieldF7DyInfo;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public interface IRelationFieldInfoFrom {

    IPageCache getPageCache();

    default void setComboxPagCache(long fieldId, List<FieldF7DyInfo> fieldF7DyInfoList) {
        // The list is copied into an ArrayList before it is serialized.
        getPageCache().put("combo_" + fieldId, ObjectSerialUtil.toByteSerialized(new ArrayList<>(fieldF7DyInfoList)));
    }

    @SuppressWarnings("unchecked")
    default List<FieldF7DyInfo> getComboxPagCache(long fieldId) {
        String serial = getPageCache().get("combo_" + fieldId);
        return serial == null ? null : (List<FieldF7DyInfo>) ObjectSerialUtil.deSerializedBytes(serial);
    }

    default void cacheFieldF7DyInfo(FieldF7DyInfo fieldF7DyInfo) {
        // Passing null removes the cached entry instead of storing it.
        if (fieldF7DyInfo == null) {
            getPageCache().remove("fieldF7DyInfo");
        } else {
            getPageCache().put("fieldF7DyInfo", ObjectSerialUtil.toByteSerialized(fieldF7DyInfo));
        }
    }
}
