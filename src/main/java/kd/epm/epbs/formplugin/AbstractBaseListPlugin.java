package kd.epm.epbs.formplugin;

import kd.bos.list.BillList;
import kd.bos.list.plugin.IListPlugin;

/**
 * List counterpart of the base form plug-in: the list's rows are in the "billlistap" control.
 */
public class AbstractBaseListPlugin extends AbstractBaseFormPlugin implements IListPlugin {
    public static final String BILL_LIST = "billlistap";

    public BillList getBillList() {
        return this.getControl(BILL_LIST);
    }
}
