// Stand-in for the platform's form view contract: model, controls, show parameter and what a plug-in asks the client for.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    String getPageId();

    String getEntityId();

    IFormView getParentView();

    IFormView getMainView();

    IFormView getViewNoPlugin(String pageId);

    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> serviceClass);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String msg);

    void showSuccessNotification(String msg);

    void showMessage(String msg);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
                     ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue);

    void returnDataToParent(Object returnData);

    void close();

    void activate();

    void sendFormAction(IFormView view);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> properties);
}
