// Stand-in for the platform's query result set: rows of named columns, iterated once, paged with limit, counted.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<String> columns;
    private final List<Object[]> rows;
    private int next;

    public DataSet(List<String> columns, List<Object[]> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public List<String> getColumns() {
        return columns;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return new Row(columns, rows.get(next++));
    }

    public DataSet limit(int start, int length) {
        int from = Math.min(Math.max(start, 0), rows.size());
        return new DataSet(columns, new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + Math.max(length, 0)))));
    }

    /** Number of rows whose field is not null, or of distinct such values. */
    public int count(String field, boolean distinct) {
        int index = columns.indexOf(field);
        Set<Object> seen = new HashSet<>();
        int count = 0;
        for (Object[] row : rows) {
            if (row[index] != null && (!distinct || seen.add(row[index]))) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
