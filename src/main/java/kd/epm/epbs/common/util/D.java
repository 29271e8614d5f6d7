/*
 * Lenient converters from loosely typed values to boolean and int.
 */
package kd.epm.epbs.common.util;

public class D {

    public static boolean x(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Non-Boolean values are compared through toString: "TRUE" and "1" give true, while "yes",
        // "0" and null give false.
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public static int i(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        // Numbers are truncated (2.9 gives 2), null or blank text gives 0, and text such as "abc"
        // throws NumberFormatException.
        return value == null || value.toString().trim().isEmpty() ? 0 : Integer.parseInt(value.toString().trim());
    }
}
