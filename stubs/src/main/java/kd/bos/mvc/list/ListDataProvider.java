// Stand-in for the platform's list data provider: runs the list's query over the store, one page at a time.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private QueryBuilder queryBuilder;

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    public void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection all = QueryServiceHelper.query(queryBuilder.getEntityName(), queryBuilder.getSelectFields(),
                queryBuilder.getFilters(), queryBuilder.getOrderBys());
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        page.addAll(all.subList(Math.min(start, all.size()), (int) Math.min((long) start + limit, all.size())));
        return page;
    }
}
