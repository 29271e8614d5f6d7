/*
 * Builds a BaseShowParameter for opening a form from an existing view, inheriting that view's app
 * id.
 */
package kd.epm.epbs.common.util;

import kd.bos.base.BaseShowParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class FormShowParameterUtil {

    public static BaseShowParameter getBaseFormShowParameter(IFormView view, String formId, ShowType showType, String caption, CloseCallBack closeCallBack, String parentPageId, Long modelId) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(formId);
        parameter.setAppId(view.getFormShowParameter().getAppId());
        parameter.getOpenStyle().setShowType(showType);
        // An empty caption leaves the form's own title in place.
        if (StringUtils.isNotEmpty(caption)) {
            parameter.setCaption(caption);
        }
        parameter.setCloseCallBack(closeCallBack);
        parameter.setParentPageId(parentPageId);
        // The model id travels as the "modelId" custom parameter, which IModelId.getModelId reads
        // back on the opened form. A null id adds nothing.
        if (modelId != null) {
            parameter.setCustomParam("modelId", modelId);
        }
        return parameter;
    }
}
