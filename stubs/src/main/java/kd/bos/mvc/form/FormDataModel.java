// Stand-in for the platform's form data model: a DynamicObject of the form's entity; setValue fires propertyChanged when the value changes.
package kd.bos.mvc.form;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.DataStore;

public class FormDataModel implements IDataModel {
    private final FormView view;
    private final MainEntityType type;
    private final DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean dataChanged;
    private int initLevel;

    public FormDataModel(FormView view, MainEntityType type, DynamicObject data) {
        this.view = view;
        this.type = type;
        this.data = data == null ? new DynamicObject(type) : data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    /** The entry whose rows hold the field; null when the entity itself holds it or nothing does. */
    static EntryProp entryOf(MainEntityType type, String key) {
        if (type.getProperty(key) == null) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                    return (EntryProp) p;
                }
            }
        }
        return null;
    }

    private String entryOf(String key) {
        EntryProp entry = entryOf(type, key);
        return entry == null ? null : entry.getName();
    }

    private DynamicObject target(String key, int row) {
        String entry = entryOf(key);
        return entry == null ? data : getEntryRowEntity(entry, row < 0 ? getEntryCurrentRowIndex(entry) : row);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        return target(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        int rowIndex = entry == null ? 0 : row < 0 ? getEntryCurrentRowIndex(entry) : row;
        DynamicObject target = entry == null ? data : getEntryRowEntity(entry, rowIndex);
        Object old = target.get(key);
        target.set(key, value);
        dataChanged = true;
        if (initLevel == 0 && !same(old, target.get(key))) {
            DynamicObjectType rowType = target.getDynamicObjectType();
            IDataEntityProperty property = rowType.getProperty(key.endsWith("_id") && rowType.getProperty(key) == null
                    ? key.substring(0, key.length() - 3) : key);
            ChangeData change = new ChangeData(rowIndex, target, old, target.get(key));
            view.propertyChanged(new PropertyChangedArgs(this, property, new ChangeData[]{change}));
        }
    }

    /** Equal values, a reference by its id and multi-select rows by their ids, fire no propertyChanged. */
    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObjectCollection && b instanceof DynamicObjectCollection) {
            return ids((DynamicObjectCollection) a).equals(ids((DynamicObjectCollection) b));
        }
        return Objects.equals(DataStore.flat(a), DataStore.flat(b));
    }

    private static List<Object> ids(DynamicObjectCollection rows) {
        return rows.stream().map(row -> row.containsProperty("fbasedataid") ? row.get("fbasedataid_id") : row).collect(Collectors.toList());
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        // No afterAddRow event reaches the plug-ins in this stub, unlike the platform's model,
        // which raises one to its change listeners for the rows it adds.
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        dataChanged = true;
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        // No beforeDeleteRow or afterDeleteRow event reaches the plug-ins in this stub, unlike the
        // platform's model, which raises both to its change listeners around a row deletion.
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            entry.remove(sorted[i]);
        }
        dataChanged = true;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) > 0 ? 0 : -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel--;
    }
}
