/*
 * Null-safe emptiness checks for maps; a null map counts as empty.
 */
package kd.epm.epbs.common.util;

import java.util.Map;

public class MapUtils {

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }
}
