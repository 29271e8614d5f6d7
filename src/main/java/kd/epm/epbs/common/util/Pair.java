/*
 * Immutable two-value holder with public final fields, created only through onePair.
 */
package kd.epm.epbs.common.util;

public class Pair<A, B> {
    public final A p1;
    public final B p2;

    private Pair(A p1, B p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    public static <A, B> Pair<A, B> onePair(A p1, B p2) {
        return new Pair<>(p1, p2);
    }
}
