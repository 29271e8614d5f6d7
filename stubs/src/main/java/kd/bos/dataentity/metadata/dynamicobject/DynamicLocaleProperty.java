// Stand-in for the platform's multi-language property: holds an OrmLocaleValue, a plain string sets the default item.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class DynamicLocaleProperty extends DynamicProperty {
    @Override
    public Class<?> getPropertyType() {
        return OrmLocaleValue.class;
    }

    @Override
    public Object createDefaultValue() {
        return new OrmLocaleValue();
    }

    @Override
    public Object toStoredValue(Object v) {
        if (v == null || v instanceof OrmLocaleValue) {
            return v;
        }
        OrmLocaleValue value = new OrmLocaleValue();
        if (v instanceof ILocaleString) {
            value.putAll((ILocaleString) v);
        } else {
            value.setLocaleValue(v.toString());
        }
        return value;
    }
}
