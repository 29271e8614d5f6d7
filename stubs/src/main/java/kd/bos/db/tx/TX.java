// Stand-in for the platform's transaction manager: opens scopes over the in-memory store.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew(String key) {
        return new TXHandle();
    }
}
