// Stand-in for the platform's base data reference property: holds the referenced DynamicObject, "<name>_id" its id.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObject.class;
    }

    /** An id (number or numeric text) is kept as a Long and looked up in the store when read; 0 means empty. */
    @Override
    public Object toStoredValue(Object v) {
        if (v == null || v instanceof DynamicObject) {
            return v;
        }
        String s = v.toString().trim();
        long id = v instanceof Number ? ((Number) v).longValue() : s.isEmpty() ? 0L : Long.parseLong(s);
        return id == 0L ? null : id;
    }
}
