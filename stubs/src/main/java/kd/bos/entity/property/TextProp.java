// Stand-in for the platform's text (and combo) field property with its maximum length.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class TextProp extends DynamicSimpleProperty {
    private final int maxLenth;

    public TextProp(String name, int maxLenth) {
        super(name, String.class);
        this.maxLenth = maxLenth;
    }

    public int getMaxLenth() {
        return maxLenth;
    }
}
