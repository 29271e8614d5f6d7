// Stand-in for the platform's data set row: values by column name or index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.List;

public class Row {
    private final List<String> columns;
    private final Object[] values;

    public Row(List<String> columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        int index = columns.indexOf(field);
        if (index < 0) {
            throw new IllegalArgumentException("No column " + field + " in " + columns);
        }
        return values[index];
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null || v.toString().trim().isEmpty() ? null : new BigDecimal(v.toString().trim()).longValue();
    }
}
