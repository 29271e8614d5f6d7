// Stand-in for the platform's bill list control: refresh() runs the setFilter listeners, the data provider and packageData per cell.
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.SetFilterListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private DynamicObjectCollection data = new DynamicObjectCollection();
    private final List<Map<String, Object>> rows = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final EntryState entryState = new EntryState();
    private int dataCount;
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<CreateListDataProviderListener> dataProviderListeners = new ArrayList<>();
    private final List<CreateListColumnsListener> columnsListeners = new ArrayList<>();

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        dataProviderListeners.add(listener);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        columnsListeners.add(listener);
    }

    /** Columns shown: the entity's "listColumns" when its metadata names them, else its fields, a base-data field by its referenced name (or id). */
    private List<String> columns(String entity) {
        JSONObject metadata = EntityMetadataCache.getMetadata(entity);
        if (metadata != null && metadata.containsKey("listColumns")) {
            return metadata.getJSONArray("listColumns").toJavaList(String.class);
        }
        List<String> columns = new ArrayList<>();
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            if (p instanceof BasedataProp) {
                String ref = ((BasedataProp) p).getBaseEntityId();
                boolean named = EntityMetadataCache.getDataEntityType(ref).getProperty("name") != null;
                columns.add(p.getName() + (named ? ".name" : ".id"));
            } else if (!(p instanceof EntryProp) && !p.isDbIgnore()) {
                columns.add(p.getName());
            }
        }
        return columns;
    }

    public void refresh() {
        ListShowParameter parameter = (ListShowParameter) view.getFormShowParameter();
        String entity = parameter.getBillFormId();
        List<QFilter> filters = parameter.getListFilterParameter().getQFilters().stream().map(QFilter::copy).collect(Collectors.toList());
        SetFilterEvent e = new SetFilterEvent(this, filters, parameter.getListFilterParameter().getOrderBy());
        List<IListPlugin> plugins = ((FormView) view).getPlugins(IListPlugin.class);
        plugins.forEach(p -> p.setFilter(e));
        setFilterListeners.forEach(l -> l.setFilter(e));
        filters.addAll(e.getCustomQFilters());
        entryState.setSortInfo(e.getOrderBy());
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        dataProviderListeners.forEach(l -> l.createListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        List<String> fields = columns(entity);
        List<ListColumn> listColumns = fields.stream().map(f -> {
            ListColumn column = new ListColumn();
            column.setListFieldKey(f);
            return column;
        }).collect(Collectors.toList());
        BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(this, listColumns);
        columnsListeners.forEach(l -> l.createListColumns(columnsArgs));
        List<String> columns = listColumns.stream().map(ListColumn::getListFieldKey).collect(Collectors.toList());
        provider.setListFields(fields.stream().map(ListField::new).collect(Collectors.toList()));
        String select = provider.getListFields().stream().map(ListField::getFieldName).distinct().collect(Collectors.joining(","));
        provider.setQueryBuilder(new QueryBuilder(entity, select, filters.toArray(new QFilter[0]), e.getOrderBy()));
        // Every matching row is read in one call with no paging, whereas the platform's list
        // fetches only the page in view.
        data = provider.getData(0, Integer.MAX_VALUE);
        dataCount = provider.getQueryResult().getDataCount();
        rows.clear();
        selectedRows.clear();
        for (DynamicObject row : data) {
            Map<String, Object> cells = new LinkedHashMap<>();
            for (String column : columns) {
                PackageDataEvent pe = new PackageDataEvent(this, row, column, row.containsProperty(column) ? row.get(column) : null);
                plugins.forEach(p -> p.packageData(pe));
                cells.put(column, pe.getFormatValue());
            }
            rows.add(cells);
        }
    }

    public void refreshData() {
        refresh();
    }

    public EntryState getEntryState() {
        return entryState;
    }

    /** The total the pager shows after the last refresh. */
    public int getDataCount() {
        return dataCount;
    }

    /** The rows of the last refresh as the data provider gave them. */
    public DynamicObjectCollection getData() {
        return data;
    }

    /** The cells of the last refresh (column key to shown value), after packageData. */
    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void selectRows(Object... primaryKeyValues) {
        selectedRows.clear();
        for (Object pk : primaryKeyValues) {
            selectedRows.add(new ListSelectedRow(pk));
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void clearSelection() {
        selectedRows.clear();
    }
}
