/*
 * Copies DynamicObjects field by field against their own type, recursing into collection fields so
 * entry rows become new objects. The array form runs a callback on each source/copy pair after it
 * is copied.
 */
package kd.epm.epbs.common.util;

import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class CloneHelper {

    public static DynamicObject[] clone(DynamicObject[] src, BiConsumer<DynamicObject, DynamicObject> afterClone) {
        DynamicObject[] result = new DynamicObject[src.length];
        // Copies in index order, and afterClone sees (source, copy) for each element. An empty
        // array gives an empty result.
        for (int i = 0; i < src.length; i++) {
            result[i] = clone(src[i]);
            afterClone.accept(src[i], result[i]);
        }
        return result;
    }

    public static DynamicObject clone(DynamicObject src) {
        DynamicObject copy = new DynamicObject(src.getDynamicObjectType());
        for (IDataEntityProperty property : src.getDynamicObjectType().getProperties()) {
            Object value = src.get(property.getName());
            // Collection fields are filled row by row with recursive clones. Any other value,
            // including a referenced record, is passed to set as it is rather than cloned here.
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(property.getName());
                ((DynamicObjectCollection) value).forEach(row -> rows.add(clone(row)));
            } else {
                copy.set(property.getName(), value);
            }
        }
        return copy;
    }
}
