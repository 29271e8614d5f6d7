/*
 * Turns ids in their usual shapes into longs, using 0 to mean "no id".
 */
package kd.epm.epbs.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class IDUtils {

    /**
     * A DynamicObject yields its "id" field, so a referenced record can be passed directly.
     */
    public static Long toLong2(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Text is parsed without trimming, so " 12" throws NumberFormatException, while "" and
        // null give 0.
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    public static long toLong(Object value) {
        return toLong2(value);
    }

    /**
     * Follows the same convention as toLong2: both null and 0 mean no id.
     */
    public static boolean isNull(Long id) {
        return id == null || id == 0L;
    }
}
