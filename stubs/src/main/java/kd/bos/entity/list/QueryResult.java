// Stand-in for the platform's list query result: the total count the pager shows; the page of rows is taken and not kept.
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryResult {
    private int dataCount;

    public void setCollection(DynamicObjectCollection collection) {
    }

    public int getDataCount() {
        return dataCount;
    }

    public void setDataCount(int dataCount) {
        this.dataCount = dataCount;
    }
}
