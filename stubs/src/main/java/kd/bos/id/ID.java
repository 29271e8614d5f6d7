// Stand-in for the platform's id generator: long ids from the in-memory store's sequence.
package kd.bos.id;

import kd.bos.servicehelper.DataStore;

public class ID {
    public static long genLongId() {
        return DataStore.genLongId();
    }
}
