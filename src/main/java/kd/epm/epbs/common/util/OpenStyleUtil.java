/*
 * Sets up show parameters so that a form opens as a tab, parented to the current page and assigned
 * to the given app.
 */
package kd.epm.epbs.common.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class OpenStyleUtil {
    /**
     * Key of the tab container that the new tab is placed in.
     */
    private static final String RIGHT_TAB = "tabap";

    public static void setRightOpenStyle4NewTabPage(FormShowParameter parameter, IFormView view, String appId) {
        parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        parameter.getOpenStyle().setTargetKey(RIGHT_TAB);
        parameter.setParentPageId(view.getPageId());
        parameter.setAppId(appId);
    }

    /**
     * Opens among the main window's tabs, so no target key is set.
     */
    public static void setRightOpenStyle4MainNewTabPage(FormShowParameter parameter, IFormView view, String appId) {
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setParentPageId(view.getPageId());
        parameter.setAppId(appId);
    }
}
