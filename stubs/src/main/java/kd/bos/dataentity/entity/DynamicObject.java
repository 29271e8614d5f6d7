// Stand-in for the platform's dynamic data object: values by property name; a base data value kept as an id is read from the store.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.DataStore;

public class DynamicObject implements Serializable {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object getPkValue() {
        return containsProperty("id") ? get("id") : null;
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            return get(property);
        }
        if (name.indexOf('.') > 0) {
            return DataStore.read(this, name);
        }
        Object v = values.get(refOf(name).getName());
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v == null ? 0L : v;
    }

    public Object get(IDataEntityProperty property) {
        String name = property.getName();
        Object v = values.get(name);
        if (v == null && !values.containsKey(name)) {
            v = ((DynamicProperty) property).createDefaultValue();
            if (v != null) {
                values.put(name, v);
            }
        }
        if (property instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
            return DataStore.find(((BasedataProp) property).getBaseEntityId(), v);
        }
        return v;
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            property = refOf(name);
        }
        set(property, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        values.put(property.getName(), ((DynamicProperty) property).toStoredValue(value));
    }

    private BasedataProp refOf(String name) {
        DynamicProperty p = name.endsWith("_id") ? type.getProperty(name.substring(0, name.length() - 3)) : null;
        if (p instanceof BasedataProp) {
            return (BasedataProp) p;
        }
        throw new IllegalArgumentException("No property \"" + name + "\" in entity " + type.getName());
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection && type.getProperty(name) instanceof MulBasedataProp) {
            return ((DynamicObjectCollection) v).stream().map(row -> row.getString("fbasedataid_id")).collect(Collectors.joining(","));
        }
        return v == null ? null : v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString();
    }

    public long getLong(String name) {
        BigDecimal v = getBigDecimal(name);
        return v == null ? 0L : v.longValue();
    }

    public int getInt(String name) {
        BigDecimal v = getBigDecimal(name);
        return v == null ? 0 : v.intValue();
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || Boolean.parseBoolean(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = (v instanceof Number ? v : (String) v).toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof String ? new LocaleString((String) v) : (ILocaleString) v;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
