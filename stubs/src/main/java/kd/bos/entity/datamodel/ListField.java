// Stand-in for the platform's list field: a field the list's query selects; its key and property are taken and not kept.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ListField {
    private String fieldName;

    public ListField(String key) {
        this.fieldName = key;
    }

    public void setListFieldKey(String listFieldKey) {
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setFieldProp(IDataEntityProperty fieldProp) {
    }
}
