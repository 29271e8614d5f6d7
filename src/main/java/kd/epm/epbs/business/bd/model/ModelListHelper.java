package kd.epm.epbs.business.bd.model;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.business.permission.admin.BizAdminHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;

public class ModelListHelper {

    public static F7ParamContext createModelF7Ctx(IFormView view) {
        return new F7ParamContext(queryLimitedModelIds());
    }

    /**
     * A list's model selector offers the same models as a form's.
     */
    public static F7ParamContext createModelF7Ctx2List(IFormView view) {
        return createModelF7Ctx(view);
    }

    /**
     * Fails when no model is chosen or the chosen one no longer exists.
     */
    public static void checkThrow(long modelId) {
        if (modelId == 0L) {
            throw new KDBizException(ResManager.loadKDString("请先选择模型。", "ModelListHelper_0", "epm-epbs-business", new Object[0]));
        }
        if (!QueryServiceHelper.exists("epbs_model", new QFilter("id", "=", modelId).toArray())) {
            throw new KDBizException(ResManager.loadKDString("所选模型不存在，请刷新后重试。", "ModelListHelper_1", "epm-epbs-business", new Object[0]));
        }
    }

    /**
     * The models of the form's app that the user administers, all of them for a super user.
     */
    public static ModelF7ParamContext createTempModelF7Ctx(FormShowParameter parameter) {
        String appId = parameter.getAppId();
        long userId = RequestContext.get().getCurrUserId();
        Set<Long> modelIds = PermissionServiceHelper.isSuperUser(userId)
                ? QueryServiceHelper.query("epbs_model", "id", new QFilter[]{new QFilter("srcappnum", "=", appId)}).stream()
                .map(row -> row.getLong("id")).collect(Collectors.toSet())
                : BizAdminHelper.getAdminModelIds(userId, Collections.singleton(appId));
        return new ModelF7ParamContext(modelIds);
    }

    public static void handleModelShowParam(ListShowParameter showParameter, F7ParamContext ctx) {
        if (ctx.getLimitedModelIds() != null) {
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ctx.getLimitedModelIds()));
        }
    }

    /**
     * A super user may use every model; any other user the models that he or one of his groups administers.
     */
    static Set<Long> queryLimitedModelIds() {
        long userId = RequestContext.get().getCurrUserId();
        if (PermissionServiceHelper.isSuperUser(userId)) {
            return null;
        }
        return BizAdminHelper.getAdminModelIds(userId, Stream.of(AppTypeEnum.values()).map(AppTypeEnum::getAppNum).collect(Collectors.toList()));
    }
}
