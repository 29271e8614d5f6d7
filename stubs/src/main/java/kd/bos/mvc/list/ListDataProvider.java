// Stand-in for the platform's list data provider: runs the list's query over the store, one page at a time.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private QueryBuilder queryBuilder;
    private List<ListField> listFields = new ArrayList<>();
    private final QueryResult queryResult = new QueryResult();

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    public void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    /** The fields the list's query selects; a plug-in's provider may add to them. */
    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    public List<ListField> getListFields() {
        return listFields;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection all = QueryServiceHelper.query(queryBuilder.getEntityName(), queryBuilder.getSelectFields(),
                queryBuilder.getFilters(), queryBuilder.getOrderBys());
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        page.addAll(all.subList(Math.min(start, all.size()), (int) Math.min((long) start + limit, all.size())));
        queryResult.setCollection(page);
        queryResult.setDataCount(all.size());
        return page;
    }
}
