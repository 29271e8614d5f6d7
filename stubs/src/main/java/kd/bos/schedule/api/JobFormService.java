// Stand-in for the platform's real-time job service: shows the job form, runs the task in-process, then closes the form with its result.
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.schedule.executor.AbstractTask;

public class JobFormService {
    public static final String FORM_ID = "bos_jobform";

    /** The form closes with {"taskend": "true", "result": the task's custom data, or its error text when it failed}. */
    public static void dispatch(IFormView view, String title, boolean showClose, String taskClassName, Map<String, Object> params,
                                CloseCallBack closeCallBack) {
        FormShowParameter jobForm = new FormShowParameter();
        jobForm.setFormId(FORM_ID);
        jobForm.setCaption(title);
        jobForm.setPageId(UUID.randomUUID().toString());
        jobForm.setCustomParam("showclose", showClose);
        jobForm.setCustomParam("taskclassname", taskClassName);
        jobForm.setCloseCallBack(closeCallBack);
        view.showForm(jobForm);
        Map<String, Object> returnData = new HashMap<>(2);
        try {
            AbstractTask task = (AbstractTask) Class.forName(taskClassName).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), params);
            returnData.put("result", task.getCustomData());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } catch (RuntimeException e) {
            returnData.put("result", e.getMessage());
        }
        returnData.put("taskend", "true");
        IFormView jobView = view.getViewNoPlugin(jobForm.getPageId());
        jobView.returnDataToParent(returnData);
        jobView.close();
    }
}
