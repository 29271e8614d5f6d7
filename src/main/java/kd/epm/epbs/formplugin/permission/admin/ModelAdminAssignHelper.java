/*
 * Provides static helpers for the admin-assignment screens: opening the modal assignment form for
 * one record, gating a page's opening on model-admin or business-admin rights, gating four list
 * pages on EPDM admin permission, and building a caption pair from a record name and its entity's
 * display name. openPage builds its caption with getName2FormIdName. Both validators take the
 * pre-open event of the page being opened.
 */
package kd.epm.epbs.formplugin.permission.admin;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.permission.admin.AdminContext;
import kd.epm.epbs.business.permission.admin.BizAdminHelper;
import kd.epm.epbs.business.permission.funcPerm.EpdmFuncPermHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizAdminTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.Pair;

public class ModelAdminAssignHelper {


    public static void openPage(IFormView formView, long modelId, BizAdminTypeEnum adminTypeEnum, CloseCallBack closeCallBack) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setParentPageId(formView.getPageId());
        formShowParameter.setStatus(OperationStatus.EDIT);
        // p1 is the record name, or a single space when no record has this id, and p2 is the
        // entity display name. The format puts p2 first, so the caption reads as the entity
        // display name and then the record name.
        Pair<String, String> pair = getName2FormIdName(adminTypeEnum.getFormId(), modelId);
        formShowParameter.setCaption(String.format(ResManager.loadKDString("%1$s管理 - %2$s", "ModelAdminAssignHelper_1", "epm-epbs-formplugin"), pair.p2, pair.p1));
        formShowParameter.setFormId("epbs_modeladmin_assign");
        // The assignment form receives the record id and the admin type value through these custom
        // params.
        formShowParameter.setCustomParam("modelId", modelId);
        formShowParameter.setCustomParam("adminType", adminTypeEnum.getValue());
        formShowParameter.setCloseCallBack(closeCallBack);
        formView.showForm(formShowParameter);
    }

    public static boolean validateModelAdmin(PreOpenFormEventArgs e) {
        boolean isModelAdmin = false;
        try {
            FormShowParameter formShowParameter = e.getFormShowParameter();
            String appId = formShowParameter.getAppId();
            // CM and EB apps decide admin status from the model F7 context: a non-empty limited
            // model id set means the user administers at least one model. Other apps ask for admin
            // ids over every AppTypeEnum that getApps maps to this appId.
            if (AppTypeEnum.isCMApp(appId) || AppTypeEnum.isEbApp(appId)) {
                ModelF7ParamContext ctx = ModelListHelper.createTempModelF7Ctx(e.getFormShowParameter());
                isModelAdmin = CollectionUtils.isNotEmpty(ctx.getLimitedModelIds());
            } else {
                AppTypeEnum[] apps = AppTypeEnum.getApps(appId).stream().toArray(AppTypeEnum[]::new);
                isModelAdmin = CollectionUtils.isNotEmpty(BizAdminHelper.getAdminIds(new AdminContext(null, apps)));
            }
            // A non-admin is stopped before the page opens, and the cancel message is shown
            // instead.
            if (!isModelAdmin) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("当前用户无体系管理员或业务管理员权限，无法进行操作。", "ModelAdminAssignHelper_2", "epm-epbs-formplugin"));
            }
        } catch (KDBizException ex) {
            // A business exception from either check also cancels the open with that exception's
            // message, and the method then returns false.
            e.setCancel(true);
            e.setCancelMessage(ex.getMessage());
        }
        return isModelAdmin;
    }

    public static boolean validateEpdmAdmin(PreOpenFormEventArgs e) {
        // Only list pages for these four bill forms are checked, and any other page returns false.
        // This method never cancels the event, so the caller must act on the returned flag.
        if (e.getFormShowParameter() instanceof ListShowParameter) {
            String formId = ((ListShowParameter) e.getFormShowParameter()).getBillFormId();
            if ("epbs_preset_param".equals(formId) || "epbs_dataperm_role".equals(formId)
                    || "epbs_usergroup_user".equals(formId) || "epbs_perm_role".equals(formId)) {
                return EpdmFuncPermHelper.hasEpdmAdminPerm();
            }
        }
        return false;
    }


    public static Pair<String, String> getName2FormIdName(String formId, Long modelId) {
        DynamicObject dy = QueryServiceHelper.queryOne(formId, "name", new QFilter("id", "=", modelId).toArray());
        final MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formId);
        // An unmatched id yields a single space rather than null, so the formatted caption never
        // contains the text null.
        return Pair.onePair(dy != null ? dy.getString("name") : " ", dataEntityType.getDisplayName().toString());
    }
}
