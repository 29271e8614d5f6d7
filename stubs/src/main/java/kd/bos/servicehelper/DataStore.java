// Stand-in for the platform's database: one in-memory store of all entities' rows, ids from a long sequence.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    /** Ids beyond the int range, as the platform's are, so they stay Long through a JSON round trip. */
    private static final AtomicLong SEQ = new AtomicLong(1000000000000L);
    private static final Pattern SELECT_ITEM = Pattern.compile("(?is)(.+?)\\s+(?:as\\s+)?(\\S+)");

    private DataStore() {
    }

    public static synchronized void reset() {
        TABLES.clear();
        ThreadCache.clear();
        SEQ.set(1000000000000L);
    }

    /** The rows of every entity as they are now, for a transaction to restore on rollback. */
    public static synchronized Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new HashMap<>();
        TABLES.forEach((entity, rows) -> copy.put(entity, new LinkedHashMap<>(rows)));
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        TABLES.clear();
        TABLES.putAll(snapshot);
    }

    public static long genLongId() {
        return SEQ.incrementAndGet();
    }

    /**
     * Gives each object (and entry row) without an id the next id and a tree base-data row its long number (the parent's, "!",
     * its number), then keeps a copy with references as ids.
     */
    public static synchronized void save(DynamicObject... objects) {
        for (DynamicObject object : objects) {
            assignIds(object);
            if (object.getDataEntityType().getProperty("parent") instanceof BasedataProp && object.containsProperty("longnumber")) {
                DynamicObject parent = table(object.getDataEntityType().getName()).get(object.getLong("parent_id"));
                object.set("longnumber", (parent == null ? "" : parent.getString("longnumber") + "!") + object.getString("number"));
            }
            table(object.getDataEntityType().getName()).put(object.getLong("id"), copy(object));
        }
    }

    /** Copies of all rows of the entity, in the order first saved. */
    public static synchronized List<DynamicObject> rows(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        table(entity).values().forEach(row -> list.add(copy(row)));
        return list;
    }

    public static synchronized DynamicObject find(String entity, Object pk) {
        DynamicObject row = table(entity).get(key(pk));
        return row == null ? null : copy(row);
    }

    public static synchronized boolean remove(String entity, Object pk) {
        return table(entity).remove(key(pk)) != null;
    }

    /** Copies of the saved rows (of any entity) that hold a reference to the given row. */
    public static synchronized List<DynamicObject> referencing(String entity, Object pk) {
        List<DynamicObject> list = new ArrayList<>();
        long id = key(pk);
        TABLES.values().forEach(t -> t.values().stream().filter(row -> refers(row, entity, id)).forEach(row -> list.add(copy(row))));
        return list;
    }

    private static boolean refers(DynamicObject row, String entity, long id) {
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            if (p instanceof BasedataProp && entity.equals(((BasedataProp) p).getBaseEntityId()) && row.getLong(p.getName() + "_id") == id
                    || p instanceof EntryProp && row.getDynamicObjectCollection(p.getName()).stream().anyMatch(r -> refers(r, entity, id))) {
                return true;
            }
        }
        return false;
    }

    /** Copies of the rows that pass all filters, in orderBy ("f [asc|desc], ...") or saved order. */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            boolean match = true;
            for (int i = 0; filters != null && i < filters.length && match; i++) {
                match = filters[i] == null || filters[i].matches(row);
            }
            if (match) {
                list.add(copy(row));
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String item : orderBy.trim().split("\\s*,\\s*")) {
                String[] parts = item.trim().split("\\s+");
                Comparator<DynamicObject> c = (a, b) -> compare(read(a, parts[0]), read(b, parts[0]));
                c = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            list.sort(order);
        }
        return list;
    }

    /** Flat rows of the select list ("a, b.c as d, ' ' as e"); a path through an entry gives one row per entry row. */
    public static DataSet query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String> columns = new ArrayList<>();
        List<String> exprs = new ArrayList<>();
        for (String item : splitSelect(selectFields == null || selectFields.trim().isEmpty() ? "id" : selectFields)) {
            Matcher m = SELECT_ITEM.matcher(item);
            exprs.add(m.matches() ? m.group(1).trim() : item);
            columns.add(m.matches() ? m.group(2).trim() : item);
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject object : select(entity, filters, orderBy)) {
            List<List<Object>> cells = new ArrayList<>();
            int count = 1;
            for (String expr : exprs) {
                List<Object> values = expr.startsWith("'") ? listOf(expr.substring(1, expr.length() - 1))
                        : expr.matches("-?\\d+(\\.\\d+)?") ? listOf(new BigDecimal(expr)) : readAll(object, expr);
                cells.add(values);
                count = Math.max(count, values.size());
            }
            for (int i = 0; i < count && (top <= 0 || rows.size() < top); i++) {
                Object[] row = new Object[exprs.size()];
                for (int c = 0; c < row.length; c++) {
                    List<Object> values = cells.get(c);
                    row[c] = flat(values.get(values.size() == 1 ? 0 : Math.min(i, values.size() - 1)));
                }
                rows.add(row);
            }
        }
        return new DataSet(columns, rows);
    }

    private static List<String> splitSelect(String select) {
        List<String> items = new ArrayList<>();
        StringBuilder item = new StringBuilder();
        boolean quoted = false;
        for (char ch : select.toCharArray()) {
            quoted ^= ch == '\'';
            if (ch == ',' && !quoted) {
                items.add(item.toString().trim());
                item.setLength(0);
            } else {
                item.append(ch);
            }
        }
        items.add(item.toString().trim());
        return items;
    }

    /** First value at a dotted path (through references and entries), or null. */
    public static Object read(DynamicObject object, String path) {
        return readAll(object, path).get(0);
    }

    /** All values at a dotted path; an entry gives one per row, an empty link a single null, a reference at the end its id (0 when empty). */
    public static List<Object> readAll(DynamicObject object, String path) {
        List<Object> current = listOf(object);
        String[] names = path.split("\\.");
        for (int i = 0; i < names.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                DynamicObject d = o instanceof DynamicObject ? (DynamicObject) o : null;
                boolean refId = d != null && i == names.length - 1 && d.getDataEntityType().getProperty(names[i]) instanceof BasedataProp;
                Object v = d == null ? null : d.get(refId ? names[i] + "_id" : names[i]);
                if (v instanceof DynamicObjectCollection) {
                    next.addAll((DynamicObjectCollection) v);
                } else {
                    next.add(v);
                }
            }
            current = next.isEmpty() ? listOf(null) : next;
        }
        return current;
    }

    /** A reference as its id, a multi-language text as its current value. */
    public static Object flat(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue()
                : v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v;
    }

    /** Compares as numbers when one side is a number, as booleans when one is boolean, else as dates or texts; null first. */
    public static int compare(Object a, Object b) {
        a = flat(a);
        b = flat(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        } else if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        } else if ((a instanceof Number || b instanceof Number) && isNumber(a) && isNumber(b)) {
            return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
        } else if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString().trim()) || Boolean.parseBoolean(v.toString().trim());
    }

    private static boolean isNumber(Object v) {
        return v instanceof Number || v.toString().trim().matches("-?\\d+(\\.\\d+)?");
    }

    /** A detached deep copy; references are kept as ids. */
    public static DynamicObject copy(DynamicObject source) {
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        for (IDataEntityProperty p : source.getDataEntityType().getProperties()) {
            Object v;
            if (p instanceof BasedataProp) {
                v = source.get(p.getName() + "_id");
            } else if (p instanceof EntryProp) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType(), target);
                source.getDynamicObjectCollection(p.getName()).forEach(row -> rows.add(copy(row)));
                v = rows;
            } else {
                v = source.get(p);
                if (v instanceof ILocaleString) {
                    OrmLocaleValue locale = new OrmLocaleValue();
                    locale.putAll((ILocaleString) v);
                    v = locale;
                } else if (v instanceof Date) {
                    v = new Date(((Date) v).getTime());
                }
            }
            target.set(p, v);
        }
        return target;
    }

    private static void assignIds(DynamicObject object) {
        if (object.containsProperty("id") && object.getLong("id") == 0L) {
            object.set("id", genLongId());
        }
        for (IDataEntityProperty p : object.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                object.getDynamicObjectCollection(p.getName()).forEach(DataStore::assignIds);
            }
        }
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static Long key(Object pk) {
        Object v = flat(pk);
        return v instanceof Number ? ((Number) v).longValue() : v == null || v.toString().trim().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
    }

    private static List<Object> listOf(Object v) {
        List<Object> list = new ArrayList<>(1);
        list.add(v);
        return list;
    }
}
