package kd.epm.epbs.example;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The host's part shared by the examples and tests: rows into the store, the signed-in user, the parameter a form or list is
 * opened with, the rows a list dialog returns, and what a list or a view shows.
 */
public class Host {

    public static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** Saves a user and signs it in; returns its id. */
    public static long login(Object... values) {
        long user = save("bos_user", values).getLong("id");
        RequestContext.get().setCurrUserId(user);
        return user;
    }

    public static FormShowParameter param(String formId, String appId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setAppId(appId);
        p.setStatus(OperationStatus.ADDNEW);
        return p;
    }

    public static ListShowParameter listParam(String formId, String billFormId, String appId) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(formId);
        p.setBillFormId(billFormId);
        p.setAppId(appId);
        return p;
    }

    public static ListSelectedRowCollection selected(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        return rows;
    }

    public static List<Object> column(ListView list, String key) {
        return list.getBillList().getRows().stream().map(r -> r.get(key)).collect(Collectors.toList());
    }

    public static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}
