// Stand-in for the platform's query filter: property/operator/value joined by and/or, evaluated in memory over dotted paths.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

/**
 * Holds one property, operator and value plus joined filters, each tagged as and or or. matches
 * folds them strictly left to right with no precedence, so a.or(b).and(c) means (a or b) and c.
 * The property is read as a dotted path through DataStore.readAll, and the condition holds if any
 * value found passes; a numeric property text is compared as itself. like turns each % into .* and
 * quotes the rest, so _ is literal. toSerializedString writes JSON whose joined filters sit under
 * keys such as or0 or and1, and fromSerializedString reads them back in key order.
 */
public class QFilter implements Serializable {
    private String property;
    private String cp;
    private Object value;
    private final List<QFilter> nests = new ArrayList<>();
    private final List<Boolean> nestIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(true);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(false);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** A copy with copies of the joined filters; the value is shared. */
    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (int i = 0; i < nests.size(); i++) {
            copy.nests.add(nests.get(i).copy());
            copy.nestIsAnd.add(nestIsAnd.get(i));
        }
        return copy;
    }

    /** The filters joined to this one by and/or, in the order they were joined. */
    public List<QFilter> getNests() {
        return Collections.unmodifiableList(nests);
    }

    public String toSerializedString() {
        return JSON.toJSONString(toMap());
    }

    /** The filter a toSerializedString text describes. */
    public static QFilter fromSerializedString(String serialized) {
        return fromMap(JSON.parseObject(serialized, Feature.OrderedField));
    }

    @SuppressWarnings("unchecked")
    private static QFilter fromMap(Map<String, Object> map) {
        QFilter filter = new QFilter((String) map.get("property"), (String) map.get("cp"), map.get("value"));
        map.forEach((key, nest) -> {
            if (key.startsWith("and")) {
                filter.and(fromMap((Map<String, Object>) nest));
            } else if (key.startsWith("or")) {
                filter.or(fromMap((Map<String, Object>) nest));
            }
        });
        return filter;
    }

    private Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("property", property);
        map.put("cp", cp);
        map.put("value", value);
        for (int i = 0; i < nests.size(); i++) {
            map.put((nestIsAnd.get(i) ? "and" : "or") + i, nests.get(i).toMap());
        }
        return map;
    }

    /** Stand-in: whether a row passes this filter and its joined filters, taken left to right. */
    public boolean matches(DynamicObject row) {
        boolean result = matchesSelf(row);
        for (int i = 0; i < nests.size(); i++) {
            result = nestIsAnd.get(i) ? result && nests.get(i).matches(row) : result || nests.get(i).matches(row);
        }
        return result;
    }

    private boolean matchesSelf(DynamicObject row) {
        String op = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        List<Object> actual = property.trim().matches("-?\\d+(\\.\\d+)?")
                ? Collections.singletonList(property.trim()) : DataStore.readAll(row, property.trim());
        for (Object a : actual) {
            if (test(op, DataStore.flat(a))) {
                return true;
            }
        }
        return false;
    }

    private boolean test(String op, Object a) {
        switch (op) {
            case QCP.equals:
                return DataStore.compare(a, value) == 0;
            case QCP.not_equals:
            case QCP.not_equals2:
                return DataStore.compare(a, value) != 0;
            case QCP.large_than:
                return a != null && DataStore.compare(a, value) > 0;
            case QCP.large_equals:
                return a != null && DataStore.compare(a, value) >= 0;
            case QCP.less_than:
                return a != null && DataStore.compare(a, value) < 0;
            case QCP.less_equals:
                return a != null && DataStore.compare(a, value) <= 0;
            case QCP.in:
                return in(a);
            case QCP.not_in:
                return !in(a);
            case QCP.like:
                return like(a);
            case QCP.not_like:
                return !like(a);
            case QCP.is_null:
                return a == null || "".equals(a);
            case QCP.is_notnull:
                return a != null && !"".equals(a);
            default:
                throw new IllegalArgumentException("Unknown compare operator " + cp);
        }
    }

    private boolean in(Object a) {
        for (Object v : values()) {
            if (DataStore.compare(a, v) == 0) {
                return true;
            }
        }
        return false;
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        } else if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return Arrays.asList(value);
    }

    private boolean like(Object a) {
        if (a == null || value == null) {
            return false;
        }
        String[] parts = value.toString().split("%", -1);
        StringBuilder regex = new StringBuilder(Pattern.quote(parts[0]));
        for (int i = 1; i < parts.length; i++) {
            regex.append(".*").append(Pattern.quote(parts[i]));
        }
        return a.toString().matches("(?s)" + regex);
    }

    @Override
    public String toString() {
        return toSerializedString();
    }
}
