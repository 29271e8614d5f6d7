/*
 * Opens a lookup of enabled data roles, optionally with rows preselected.
 */
package kd.epm.epbs.formplugin.permission.data.f7;

import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.member.f7.BosListF7Utils;

public class DataRoleF7Helper {

    /**
     * Opens the list of enabled data roles; the choice comes back to the plug-in under "datarolef7".
     */
    public static void openSelectDataRoleF7Page(AbstractFormPlugin plugin, Object[] selectedPkIds, boolean isMultiSelect) {
        ListShowParameter parameter = BosListF7Utils.createListShowParameter("epbs_dataperm_role", isMultiSelect,
                new CloseCallBack(plugin, "datarolef7"));
        // The enabled filter is added to the list's filters, so callers can reuse
        // getDataPermRoleF7QFilter to match the same set of roles.
        parameter.getListFilterParameter().getQFilters().add(getDataPermRoleF7QFilter());
        // A null selection opens the list with nothing preselected.
        if (selectedPkIds != null) {
            parameter.setSelectedRows(selectedPkIds);
        }
        plugin.getView().showForm(parameter);
    }

    public static QFilter getDataPermRoleF7QFilter() {
        return new QFilter("enable", "=", "1");
    }
}
