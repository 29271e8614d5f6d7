/*
 * Runs a picker popup that shows caller-supplied rows in the grid "entryentity" and hands the
 * selected rows back to the parent. When new data is created, it turns on multi-select if
 * isMultiSelect is Boolean.TRUE, clears the grid and builds one row per map in dataList, copying
 * values by property name. Clicking btnok turns each selected row into a map of property name to
 * value, returns the list to the parent view, and closes the popup.
 */
package kd.epm.epbs.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.util.CollectionUtils;

/**
 * 实体单据弹窗Plugin
 *
 */
public class EpbsEntryEntityF7FormPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok is registered, so click handles every event as confirmation without checking
        // the key.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Object isMultiSelect = this.getView().getFormShowParameter().getCustomParam("isMultiSelect");
        // Only Boolean.TRUE enables multi-select; a missing value or the string "true" leaves
        // single selection.
        if(Objects.equals(isMultiSelect, Boolean.TRUE)){
            EntryGrid entryEntity = (EntryGrid) this.getView().getControl("entryentity");
            Map<String, Object> customProperties = entryEntity.getCustomProperties();
            customProperties.put("ismul", true);
            this.getView().updateControlMetadata("entryentity",customProperties);
        }

        // Clearing first ensures the grid holds exactly one row per data map.
        this.getModel().deleteEntryData("entryentity");

        List<Map<String,Object>> dataList = this.getView().getFormShowParameter().getCustomParam("dataList");
        if (CollectionUtils.isNotEmpty(dataList)) {
            // Creates dataList.size() rows and copies map i into row i. A null map leaves its row
            // blank, and a property missing from a map is set to null.
            this.getModel().batchCreateNewEntryRow("entryentity", dataList.size());
            DynamicObjectCollection entryEntity =
                    this.getModel().getEntryEntity("entryentity");
            DataEntityPropertyCollection properties = entryEntity.getDynamicObjectType().getProperties();
            Map<String, Object> data;
            for(int i = 0; i < entryEntity.size(); i++){
                DynamicObject dynamicObject = entryEntity.get(i);
                data = dataList.get(i);
                if(data !=null){
                    for (IDataEntityProperty property : properties) {
                        dynamicObject.set(property.getName(), data.get(property.getName()));
                    }
                }
            }
            this.getView().updateView("entryentity");
        }
        // Marks the loaded rows as unchanged, so they do not count as user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        // With no rows selected, an empty list is returned and the popup still closes.
        int[] selectRows = entryGrid.getSelectRows();
        List<Map<String,Object>> dataList = new ArrayList<>(selectRows.length);

        DynamicObjectCollection entryEntity =
                this.getModel().getEntryEntity("entryentity");
        DataEntityPropertyCollection properties = entryEntity.getDynamicObjectType().getProperties();

        for (int selectRow : selectRows) {
            DynamicObject dynamicObject =
                    this.getModel().getEntryRowEntity("entryentity", selectRow);
            // Uses the same property-name keys as the incoming dataList, so the parent reads
            // results in the same shape it sent.
            Map<String,Object> map = new HashMap<>(16);
            for (IDataEntityProperty property : properties) {
                map.put(property.getName(),dynamicObject.get(property.getName()));
            }
            dataList.add(map);
        }
        this.getView().returnDataToParent(dataList);
        this.getView().close();
    }
}
