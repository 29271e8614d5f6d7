/*
 * Throws KDBizException when a condition fails. The message supplier runs only on failure, so
 * building the text costs nothing when the check passes.
 */
package kd.epm.epbs.common.util;

import java.util.function.Supplier;

import kd.bos.exception.KDBizException;

public class BizRequire {

    public static void isTrue(boolean expression, Supplier<String> message) {
        if (!expression) {
            throw new KDBizException(message.get());
        }
    }

    public static void isFalse(boolean expression, Supplier<String> message) {
        isTrue(!expression, message);
    }
}
