/*
 * Shows the epbs_basedataf7 form as a modal dialog, passing the parameter's multiSelect and
 * mustSelected flags as custom params and attaching the caller's close callback, which receives
 * the selection when the dialog closes.
 */
package kd.epm.epbs.business.bd.manage.f7;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class NewBaseDataF7Utils {

    /**
     * 打开基础资料选择界面，选择结果以 Map<String, SelectedBaseData> 返回
     */
    public static void openF7(IFormView view, BaseDataF7Parameter parameter, CloseCallBack closeCallBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epbs_basedataf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("multiSelect", parameter.isMultiSelect());
        showParameter.setCustomParam("mustSelected", parameter.isMustSelected());
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }
}
