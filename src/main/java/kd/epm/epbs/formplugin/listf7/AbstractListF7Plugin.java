/*
 * Form plug-in that listens only to the OK button.
 */
package kd.epm.epbs.formplugin.listf7;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

/**
 * Base of list F7 forms: OK returns the rows selected in "billlistap" to the parent.
 */
public abstract class AbstractListF7Plugin extends AbstractBaseFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Other clicks are left to the superclass handling above.
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            BillList billList = this.getControl("billlistap");
            // Data is returned before the form closes, so it is attached when the close happens.
            this.getView().returnDataToParent(billList.getSelectedRows());
            this.getView().close();
        }
    }
}
