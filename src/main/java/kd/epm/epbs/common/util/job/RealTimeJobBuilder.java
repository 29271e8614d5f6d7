/*
 * Fluent setup for a background job. Setters fill in the title, task class, close-button flag and
 * parameters, and showForm dispatches them. The static helpers read the job's return data in the
 * close callback.
 */
package kd.epm.epbs.common.util.job;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobFormService;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * Runs a task class as a background job behind the job form; its result reaches the close callback.
 */
public class RealTimeJobBuilder {
    /**
     * False unless set; passed to the job form as the close-button flag.
     */
    private boolean showClose;
    private String jobTitle;
    private String taskClassName;
    /**
     * Handed as-is to the job dispatch. Keys are shared, so a later put with the same key replaces
     * the earlier value.
     */
    private final Map<String, Object> customParams = new HashMap<>(8);

    public RealTimeJobBuilder setShowClose(boolean showClose) {
        this.showClose = showClose;
        return this;
    }

    public RealTimeJobBuilder setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
        return this;
    }

    public RealTimeJobBuilder setTaskClassName(String taskClassName) {
        this.taskClassName = taskClassName;
        return this;
    }

    public RealTimeJobBuilder setContext(Object context) {
        // Stored under "context" as Base64 text. Adding a custom parameter named "context"
        // afterwards overwrites it.
        customParams.put("context", ObjectSerialUtil.toByteSerialized(context));
        return this;
    }

    public RealTimeJobBuilder addCustomParams(String key, Object value) {
        customParams.put(key, value);
        return this;
    }

    public void showForm(AbstractFormPlugin plugin, CloseCallBack closeCallBack) {
        showForm(plugin.getView(), closeCallBack);
    }

    public void showForm(IFormView view, CloseCallBack closeCallBack) {
        // Uses the field values at call time, so all setters must run before this.
        JobFormService.dispatch(view, jobTitle, showClose, taskClassName, customParams, closeCallBack);
    }

    /**
     * The task's custom data, or its error text when it failed.
     */
    public static Object getResultData(Map<String, Object> returnData) {
        return returnData == null ? null : returnData.get("result");
    }

    public static void closeCallBack(AbstractFormPlugin plugin, String actionId, Map<String, Object> returnData, Consumer<Object> success) {
        // The job counts as finished only when taskend is the string "true". Null data, or any
        // other value including a Boolean true, shows the still-running tip and skips the handler.
        if (returnData == null || !"true".equals(returnData.get("taskend"))) {
            plugin.getView().showTipNotification(ResManager.loadKDString("任务执行中，请稍后查看。", "RealTimeJobBuilder_0", "epm-epbs-common", new Object[0]));
            return;
        }
        Object result = getResultData(returnData);
        // A String result is treated as failure text and shown as a tip, and success is not
        // called.
        if (result instanceof String) {
            plugin.getView().showTipNotification((String) result);
            return;
        }
        // Any other result, including null, goes to the handler.
        success.accept(result);
    }
}
