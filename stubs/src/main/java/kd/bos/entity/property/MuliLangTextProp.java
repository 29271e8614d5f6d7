// Stand-in for the platform's multi-language text field property with its maximum length.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;

public class MuliLangTextProp extends DynamicLocaleProperty {
    private final int maxLenth;

    public MuliLangTextProp(String name, int maxLenth) {
        setName(name);
        this.maxLenth = maxLenth;
    }

    public int getMaxLenth() {
        return maxLenth;
    }
}
