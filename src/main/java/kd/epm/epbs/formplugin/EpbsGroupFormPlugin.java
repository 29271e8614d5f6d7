/*
 * Prefills the parent of a new group form from the "parent" custom parameter set by the tree
 * plugin's addGroup.
 */
package kd.epm.epbs.formplugin;

import java.util.EventObject;

public class EpbsGroupFormPlugin extends AbstractBaseFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object parent = this.getView().getFormShowParameter().getCustomParam("parent");
        if (parent != null) {
            this.getModel().setValue("parent", parent);
        }
        // Resetting the flag keeps the prefilled parent from counting as an unsaved user edit.
        this.getModel().setDataChanged(false);

    }
}
