// Stand-in for the platform's per-cell package event of a list: row, column key, value and the shown value.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private final DynamicObject rowData;
    private final String colKey;
    private final Object value;
    private Object formatValue;

    public PackageDataEvent(Object source, DynamicObject rowData, String colKey, Object value) {
        super(source);
        this.rowData = rowData;
        this.colKey = colKey;
        this.value = value;
        this.formatValue = value;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public String getColKey() {
        return colKey;
    }

    public Object getValue() {
        return value;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }
}
