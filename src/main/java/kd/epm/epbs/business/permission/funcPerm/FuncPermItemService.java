/*
 * Checks whether the current user holds a function permission item and throws a business exception
 * when not. checkThrow finds the item bound to the shown form and button and passes it to
 * checkPermItemThrow. A button with no bound item passes without any check.
 */
package kd.epm.epbs.business.permission.funcPerm;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Function permission items: "epbs_funcpermitem" binds a form's button to an item, "epbs_userfuncperm" grants an item to a
 * user, in one model or (model 0) in all.
 */
public class FuncPermItemService {

    public void checkThrow(IFormView view, String btnKey, long modelId) {
        DynamicObject item = QueryServiceHelper.queryOne("epbs_funcpermitem", "permitem", new QFilter[]{
                new QFilter("formid", "=", view.getFormShowParameter().getFormId()), new QFilter("btnkey", "=", btnKey)});
        if (item != null) {
            checkPermItemThrow(item.getString("permitem"), modelId);
        }
    }

    public void checkPermItemThrow(String permItem, long modelId) {
        long userId = RequestContext.get().getCurrUserId();
        // Super users return before the grant lookup runs.
        if (PermissionServiceHelper.isSuperUser(userId)) {
            return;
        }
        // A grant stored under model 0 counts for every model, so both ids are matched; with
        // modelId 5, rows for model 0 or model 5 satisfy the check.
        boolean granted = QueryServiceHelper.exists("epbs_userfuncperm", new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("permitem", "=", permItem), new QFilter("model", "in", new Long[]{0L, modelId})});
        if (!granted) {
            throw new KDBizException(String.format(ResManager.loadKDString("无“%s”的功能权限。", "FuncPermItemService_0",
                    "epm-epbs-business", new Object[0]), permItem));
        }
    }
}
