// Stand-in for the platform's scalar property (long, int, decimal, boolean, date, text): coerces numbers on set.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

public class DynamicSimpleProperty extends DynamicProperty {
    private Class<?> propertyType = Object.class;

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType) {
        setName(name);
        this.propertyType = propertyType;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    @Override
    public Object createDefaultValue() {
        if (super.createDefaultValue() != null) {
            return super.createDefaultValue();
        } else if (propertyType == Long.class) {
            return 0L;
        } else if (propertyType == Integer.class) {
            return 0;
        } else if (propertyType == BigDecimal.class) {
            return BigDecimal.ZERO;
        } else if (propertyType == Boolean.class) {
            return Boolean.FALSE;
        } else if (propertyType == String.class) {
            return "";
        }
        return null;
    }

    @Override
    public Object toStoredValue(Object v) {
        if (v == null || propertyType.isInstance(v) || propertyType == Date.class) {
            return v;
        }
        String s = v.toString().trim();
        if (propertyType == String.class) {
            return s;
        } else if (propertyType == Boolean.class) {
            return v instanceof Number ? ((Number) v).intValue() != 0 : "1".equals(s) || "true".equalsIgnoreCase(s);
        } else if (s.isEmpty()) {
            return createDefaultValue();
        } else if (propertyType == Long.class) {
            return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(s).longValue();
        } else if (propertyType == Integer.class) {
            return v instanceof Number ? ((Number) v).intValue() : new BigDecimal(s).intValue();
        } else if (propertyType == BigDecimal.class) {
            return new BigDecimal(s);
        }
        return v;
    }
}
