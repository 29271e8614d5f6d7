/*
 * Opens the shared import dialog on top of a form plug-in's view. The dialog takes the caller's
 * app id, a localized caption and the given plug-in class, and closing it calls back the calling
 * plug-in under the key "importData". The custom consumer receives the finished parameter just
 * before the form is shown.
 */
package kd.epm.epbs.business.model.impor;

import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ExcelImportPageHelper {
    private static final String IMPORT_FORM_ID = "epbs_importform";

    /**
     * Opens the import dialog, run by the given plug-in class, as a modal form whose close calls back "importData".
     */
    public static void openImportForm(AbstractFormPlugin plugin, String pluginClassName, Consumer<Object> custom) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(IMPORT_FORM_ID);
        // Copies the app id of the calling view so the dialog opens under the same app.
        showParameter.setAppId(plugin.getView().getFormShowParameter().getAppId());
        showParameter.setCaption(ResManager.loadKDString("引入数据", "ExcelImportPageHelper_0", "epm-epbs-business", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.addPlugin(pluginClassName);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "importData"));
        // Runs after all defaults are set, so the consumer can add parameters or override any of
        // them. A null consumer throws a NullPointerException here.
        custom.accept(showParameter);
        plugin.getView().showForm(showParameter);
    }
}
