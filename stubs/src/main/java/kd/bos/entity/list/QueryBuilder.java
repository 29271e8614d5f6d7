// Stand-in for the platform's list query: entity, selected fields, filters and order.
package kd.bos.entity.list;

import kd.bos.orm.query.QFilter;

public class QueryBuilder {
    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;
    private final String orderBys;

    public QueryBuilder(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
        this.orderBys = orderBys;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public String getOrderBys() {
        return orderBys;
    }
}
