package kd.epm.epbs.business.bd.model;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.business.bd.F7ParamContext;

public class ModelListHelper {

    public static F7ParamContext createModelF7Ctx(IFormView view) {
        return new F7ParamContext(view.getFormShowParameter().getAppId(), queryLimitedModelIds());
    }

    public static void handleModelShowParam(ListShowParameter showParameter, F7ParamContext ctx) {
        if (ctx.getLimitedModelIds() != null) {
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ctx.getLimitedModelIds()));
        }
    }

    /**
     * A super user may use every model; any other user the models that name him in "epbs_model_admin".
     */
    static Set<Long> queryLimitedModelIds() {
        long userId = RequestContext.get().getCurrUserId();
        if (PermissionServiceHelper.isSuperUser(userId)) {
            return null;
        }
        Set<Long> modelIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("epbs_model_admin", "model",
                new QFilter[]{new QFilter("user", "=", userId)})) {
            modelIds.add(row.getLong("model"));
        }
        return modelIds;
    }
}
