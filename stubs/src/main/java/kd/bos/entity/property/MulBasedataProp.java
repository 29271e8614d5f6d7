// Stand-in for the platform's multi-select base data property: rows of its item type each hold "fbasedataid".
package kd.bos.entity.property;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends EntryProp {
    private final String baseEntityId;

    public MulBasedataProp(String name, DynamicObjectType itemType, String baseEntityId) {
        super(name, itemType);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** Ids (an array or a collection) become rows each holding one "fbasedataid"; null, empty and 0 ids give no rows. */
    @Override
    public Object toStoredValue(Object v) {
        if (v instanceof DynamicObjectCollection) {
            return v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(getDynamicCollectionItemPropertyType(), null);
        for (Object id : v == null ? new Object[0] : v instanceof Collection ? ((Collection<?>) v).toArray() : (Object[]) v) {
            if (id != null && !"0".equals(id.toString().trim()) && !id.toString().trim().isEmpty()) {
                rows.addNew().set("fbasedataid", id);
            }
        }
        return rows;
    }
}
