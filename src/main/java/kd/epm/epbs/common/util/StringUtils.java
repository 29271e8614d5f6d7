/*
 * Null-safe string tests.
 */
package kd.epm.epbs.common.util;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * Unlike isEmpty, whitespace-only text counts here: "  " is blank but not empty.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    public static boolean containsAny(String str, String... searches) {
        if (str == null) {
            return false;
        }
        for (String search : searches) {
            // Null search terms are skipped. An empty search term matches any non-null string,
            // since contains("") is true.
            if (search != null && str.contains(search)) {
                return true;
            }
        }
        return false;
    }
}
