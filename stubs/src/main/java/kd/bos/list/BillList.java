// Stand-in for the platform's bill list control: refresh() runs the setFilter listeners, the data provider and packageData per cell.
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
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

    public void addSetFilterListener(SetFilterListener listener) {
        getListeners().add(listener);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        getListeners().add(listener);
    }

    private List<IListPlugin> listPlugins() {
        List<IListPlugin> list = new ArrayList<>();
        for (AbstractFormPlugin plugin : ((FormView) view).getPlugins()) {
            if (plugin instanceof IListPlugin) {
                list.add((IListPlugin) plugin);
            }
        }
        return list;
    }

    /** Columns shown: the bill entity's fields, a base-data field by its referenced name (or id). */
    private List<String> columns(String entity) {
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
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        SetFilterEvent e = new SetFilterEvent(this, filters, parameter.getListFilterParameter().getOrderBy());
        listPlugins().forEach(p -> p.setFilter(e));
        getListeners(SetFilterListener.class).forEach(l -> l.setFilter(e));
        filters.addAll(e.getCustomQFilters());
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        getListeners(CreateListDataProviderListener.class).forEach(l -> l.createListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        List<String> columns = columns(entity);
        provider.setQueryBuilder(new QueryBuilder(entity, String.join(",", columns), filters.toArray(new QFilter[0]), e.getOrderBy()));
        data = provider.getData(0, Integer.MAX_VALUE);
        rows.clear();
        selectedRows.clear();
        for (DynamicObject row : data) {
            Map<String, Object> cells = new LinkedHashMap<>();
            for (String column : columns) {
                PackageDataEvent pe = new PackageDataEvent(this, row, column, row.containsProperty(column) ? row.get(column) : null);
                listPlugins().forEach(p -> p.packageData(pe));
                cells.put(column, pe.getFormatValue());
            }
            rows.add(cells);
        }
    }

    public void refreshData() {
        refresh();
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
