/*
 * Collects query filters in order and hands them out as a list or an array. It also walks a filter
 * tree.
 */
package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.orm.query.QFilter;

public class QFBuilder {
    private final List<QFilter> filters = new ArrayList<>(8);

    public QFBuilder add(QFilter filter) {
        filters.add(filter);
        return this;
    }

    /**
     * Returns the live list, so changes made by the caller alter what later toArray calls return.
     */
    public List<QFilter> getFilters() {
        return filters;
    }

    public QFilter[] toArray() {
        // Each call creates a new array snapshot.
        return filters.toArray(new QFilter[0]);
    }

    /**
     * Visits the filter and every filter joined to it with and/or.
     */
    public static void iterator(QFilter filter, Consumer<QFilter> consumer) {
        // Each parent is visited before its nests, depth first.
        consumer.accept(filter);
        for (QFilter nest : filter.getNests()) {
            iterator(nest, consumer);
        }
    }
}
