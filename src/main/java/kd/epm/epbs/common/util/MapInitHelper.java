/*
 * Builds an insertion-ordered map from alternating key and value arguments.
 */
package kd.epm.epbs.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapInitHelper {

    public static Map<String, String> ofMap(String... keyValues) {
        Map<String, String> map = new LinkedHashMap<>(keyValues.length);
        // The i + 1 bound drops an odd trailing key, so ofMap("a","1","b") gives {a=1}. A repeated
        // key keeps its first position but takes the later value.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}
