/*
 * Formats a date with a pattern and gives null for a null date. A new formatter per call means no
 * formatter instance is shared between calls.
 */
package kd.epm.epbs.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtils {

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
