package kd.epm.epbs.formplugin;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.list.BillList;
import kd.bos.list.plugin.IListPlugin;
import kd.epm.epbs.common.util.IDUtils;

/**
 * List counterpart of the base form plug-in: the list's rows are in the "billlistap" control.
 */
public class AbstractBaseListPlugin extends AbstractBaseFormPlugin implements IListPlugin {
    public static final String BILL_LIST = "billlistap";

    public BillList getBillList() {
        return this.getControl(BILL_LIST);
    }

    public List<Long> getSelectedIds() {
        return getBillList().getSelectedRows().stream().map(row -> IDUtils.toLong2(row.getPrimaryKeyValue())).collect(Collectors.toList());
    }
}
