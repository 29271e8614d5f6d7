/*
 * Runs the save of an edited field as a background task. It restores the serialized
 * FieldManageSyncSaveAction from the "fieldservice" parameter and executes it for the model in
 * "modelId". It then reports the saved field's id back as custom feedback data.
 */
package kd.epm.epbs.business.model.field.task;

import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.business.model.field.service.FieldManageSyncSaveAction;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public class ModelFieldManageEditSaveTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        FieldManageSyncSaveAction action = (FieldManageSyncSaveAction) ObjectSerialUtil.deSerializedBytes((String) params.get("fieldservice"));
        long id = action.execute(IDUtils.toLong2(params.get("modelId")));
        // The id reaches the task's feedback under the key "id".
        feedbackCustomdata(Collections.<String, Object>singletonMap("id", id));
    }
}
