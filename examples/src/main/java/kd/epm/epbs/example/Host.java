package kd.epm.epbs.example;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The host's part shared by the examples and tests: rows into the store, and the parameter a form is opened with.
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

    public static FormShowParameter param(String formId, String appId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setAppId(appId);
        p.setStatus(OperationStatus.ADDNEW);
        return p;
    }
}
