// Stand-in for the platform's delete service: removes the matching rows from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : DataStore.select(entityName, filters, null)) {
            count += DataStore.remove(entityName, row.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}
