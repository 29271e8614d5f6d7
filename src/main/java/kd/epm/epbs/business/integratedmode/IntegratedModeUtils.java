/*
 * Supports union modelling in two calls. openForm shows the epbs_integratedmodel dialog modally
 * with the union model id, model id and business domain id as custom params, and its close
 * callback returns to the given plugin under "to_integrated_model". showIMForm opens the plugin's
 * own form in the same app with the given parameters copied in as custom params.
 */
package kd.epm.epbs.business.integratedmode;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

public class IntegratedModeUtils {

    /**
     * Opens the union modelling dialog; its returned parameters come back as "to_integrated_model".
     */
    public static void openForm(AbstractFormPlugin plugin, Long unionModelId, long modelId, long businessDomainId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("epbs_integratedmodel");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // unionModelId is a Long and may be passed as null; the other two ids are primitives.
        parameter.setCustomParam("unionModelId", unionModelId);
        parameter.setCustomParam("model", modelId);
        parameter.setCustomParam("businessdomainid", businessDomainId);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "to_integrated_model"));
        plugin.getView().showForm(parameter);
    }

    /**
     * Opens a new model of the same form for the union model the dialog returned.
     */
    public static void showIMForm(AbstractFormPlugin plugin, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(plugin.getView().getEntityId());
        parameter.setAppId(plugin.getView().getFormShowParameter().getAppId());
        // The given params are copied first, so a returned "isUnionModel" key is overwritten by
        // true on the next line.
        params.forEach(parameter::setCustomParam);
        parameter.setCustomParam("isUnionModel", true);
        plugin.getView().showForm(parameter);
    }
}
