/*
 * Codes of the fixed columns of an ER table.
 */
package kd.epm.epbs.common.enums;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum ErTableColEnum {
    ID("id"),
    BIZMODEL("bizmodel"),
    CREATOR("creator"),
    CREATETIME("createtime"),
    MODIFIER("modifier"),
    MODIFYTIME("modifytime");

    private final String code;

    ErTableColEnum(String code) {
        this.code = code;
    }

    /**
     * Keeps the input numbers whose lowercase form is one of the codes, in input order and
     * original case, and joins them with commas; nulls are dropped. ["ID", "name", "Creator"]
     * gives "ID,Creator".
     */
    public static String getMatchingCodes(List<String> numbers) {
        return numbers.stream().filter(n -> n != null && Stream.of(values()).anyMatch(c -> c.code.equals(n.toLowerCase(Locale.ENGLISH))))
                .collect(Collectors.joining(","));
    }
}
