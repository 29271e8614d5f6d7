/*
 * Gives form plugins a button-level permission check. The check is skipped for EB and CM apps;
 * otherwise the button key and the model id, which defaults to 0, are passed to
 * FuncPermItemService.checkThrow.
 */
package kd.epm.epbs.formplugin;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.epm.epbs.business.permission.funcPerm.FuncPermItemService;
import kd.epm.epbs.common.enums.AppTypeEnum;

public interface IPermItemCheckListener {

    IFormView getView();


    default long getModelId() {
        return 0;
    }


    default FuncPermItemService getFuncPermItemService() {
        // A new service is created on every call; implementers can override this method to supply
        // their own.
        return new FuncPermItemService();
    }

    /**
     * 功能点校验，EB和CM应用不校验
     */
    default void checkOperationPerm(String btnKey) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String appId = formShowParameter.getAppId();
        if (AppTypeEnum.isEbApp(appId) || AppTypeEnum.isCMApp(appId)) {
            return;
        }
        getFuncPermItemService().checkThrow(getView(),btnKey,getModelId());
    }
}
