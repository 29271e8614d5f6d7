// Stand-in for the platform's transaction scope: on close after markRollback the store gets back the rows it had at the start.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class TXHandle implements AutoCloseable {
    private final Map<String, Map<Long, DynamicObject>> snapshot = DataStore.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            DataStore.restore(snapshot);
        }
    }
}
