/*
 * Draws ids from the platform ID generator. genStringId gives the decimal text of a fresh long id.
 */
package kd.epm.epbs.common.util;

import kd.bos.id.ID;

public class GlobalIdUtil {

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    public static String genStringId() {
        return String.valueOf(ID.genLongId());
    }
}
