/*
 * Checks a string against the declared maximum length of an entity field.
 */
package kd.epm.epbs.common.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

public class MetaUtils {

    /**
     * True when the value fits the maximum length of the entity's text field.
     */
    public static boolean verifyMetaLength(MainEntityType entityType, String field, String value) {
        // A null value always passes.
        if (value == null) {
            return true;
        }
        IDataEntityProperty property = entityType.getProperty(field);
        // Fields that are not plain or multi-language text, or that are not found, keep this
        // unlimited bound and always pass.
        int maxLength = Integer.MAX_VALUE;
        if (property instanceof TextProp) {
            maxLength = ((TextProp) property).getMaxLenth();
        } else if (property instanceof MuliLangTextProp) {
            maxLength = ((MuliLangTextProp) property).getMaxLenth();
        }
        // Compares the Java string length: with a limit of 2, "ab" passes and "abc" fails.
        return value.length() <= maxLength;
    }
}
