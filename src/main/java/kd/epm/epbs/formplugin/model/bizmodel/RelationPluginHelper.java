/*
 * Loads a base data object's entity and offers its text fields as combo items on a form.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.manage.f7.SelectedBaseData;
import kd.epm.epbs.business.bd.manage.f7dy.entity.FieldF7DyInfo;

public class RelationPluginHelper {

    /**
     * Fills the combo with the text fields of the selected base data object's entity and returns them.
     */
    public static List<FieldF7DyInfo> initCombo(AbstractFormPlugin plugin, SelectedBaseData selectedBaseData, String comboKey) {
        List<FieldF7DyInfo> fields = new ArrayList<>(8);
        // Only entitynumber is read; an id with no matching object leaves the list empty, which
        // clears the combo.
        DynamicObject object = QueryServiceHelper.queryOne("epbs_basedataobject", "entitynumber",
                new QFilter("id", "=", selectedBaseData.getId()).toArray());
        if (object != null) {
            for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(object.getString("entitynumber")).getProperties()) {
                // Only plain and multilingual text properties qualify, and each entry pairs the
                // property name with its display name in the current locale.
                if (property instanceof TextProp || property instanceof MuliLangTextProp) {
                    fields.add(new FieldF7DyInfo(property.getName(), property.getDisplayName().getLocaleValue(), false));
                }
            }
        }
        ComboEdit comboEdit = plugin.getControl(comboKey);
        // Each combo item takes getFieldName as its caption and getShowFieldNumber as its value;
        // the same list is returned so that callers can cache it.
        comboEdit.setComboItems(fields.stream().map(f -> new ComboItem(new LocaleString(f.getFieldName()), f.getShowFieldNumber()))
                .collect(Collectors.toList()));
        return fields;
    }
}
