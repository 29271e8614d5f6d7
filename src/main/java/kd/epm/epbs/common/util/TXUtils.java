package kd.epm.epbs.common.util;

import java.util.function.Consumer;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class TXUtils {

    public static void required(Consumer<TXHandle> action) {
        execute(TX.required(), action);
    }

    public static void requiresNew(String key, Consumer<TXHandle> action) {
        execute(TX.requiresNew(key), action);
    }

    /**
     * A failure inside the action rolls back everything it wrote, then goes on to the caller.
     */
    private static void execute(TXHandle handle, Consumer<TXHandle> action) {
        try (TXHandle tx = handle) {
            try {
                action.accept(tx);
            } catch (RuntimeException | Error e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
