/*
 * Lets plug-ins report their model id. The default lookup prefers the model field on the page,
 * then reads the "modelId" custom parameter, and gives 0 when neither exists.
 */
package kd.epm.epbs.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public interface IModelId {

    long getModelId();

    default long getModelId(IFormView view, String modelSign) {
        Object model = view.getModel().getValue(modelSign);
        if (model instanceof DynamicObject) {
            return ((DynamicObject) model).getLong("id");
        }
        Object modelId = view.getFormShowParameter().getCustomParam("modelId");
        return modelId == null ? 0L : Long.parseLong(modelId.toString());
    }
}
