/*
 * Lets an enable form start enabling or disabling: with no unsaved changes it calls enableData
 * directly, otherwise it asks to save first and hands the button key to the plug-in's confirm
 * callback.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;

public interface IBizDataModelEnableForm {

    void enableData(boolean isEnable);

    default void clickEnable(AbstractFormPlugin plugin, String key) {
        // Any key other than "btn_enable" means disable.
        boolean isEnable = "btn_enable".equals(key);
        if (!plugin.getModel().getDataChanged()) {
            enableData(isEnable);
            return;
        }
        String msg = isEnable ? ResManager.loadKDString("数据已修改，是否保存并启用？", "IBizDataModelEnableForm_0", "epm-epbs-formplugin")
                : ResManager.loadKDString("数据已修改，是否保存并禁用？", "IBizDataModelEnableForm_1", "epm-epbs-formplugin");
        plugin.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(key, plugin));
    }
}
