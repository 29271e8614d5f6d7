// Stand-in for the platform's list host: a form view over a ListShowParameter whose "billlistap" lists the bill entity; its "toolbarap" item clicks reach the list's plug-ins.
package kd.bos.mvc.list;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView {
    public static final String BILL_LIST = "billlistap";

    public ListView(ListShowParameter parameter, AbstractFormPlugin... plugins) {
        super(parameter, plugins);
    }

    @Override
    public ListShowParameter getFormShowParameter() {
        return (ListShowParameter) parameter;
    }

    @Override
    protected String getEntityNumber() {
        return getFormShowParameter().getBillFormId();
    }

    @Override
    protected Control createControl(String key) {
        if ("toolbarap".equals(key)) {
            Control toolbar = new Control();
            getPlugins().forEach(toolbar::addItemClickListener);
            return toolbar;
        }
        return BILL_LIST.equals(key) ? new BillList() : super.createControl(key);
    }

    /** Loads the form, then refreshes the list. */
    @Override
    public void load() {
        super.load();
        getBillList().refresh();
    }

    public BillList getBillList() {
        return getControl(BILL_LIST);
    }

    /** The user opens a bill of the list (new when pkId is null): beforeShowBill, then the bill is shown; null when cancelled. */
    public BillShowParameter openBill(Object pkId) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(getFormShowParameter().getBillFormId());
        bill.setAppId(parameter.getAppId());
        bill.setPkId(pkId);
        bill.setStatus(pkId == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, bill);
        boolean shown = act(() -> {
            getPlugins(IListPlugin.class).forEach(p -> p.beforeShowBill(e));
            return !e.isCancel();
        });
        if (!shown) {
            return null;
        }
        showForm(bill);
        return bill;
    }
}
