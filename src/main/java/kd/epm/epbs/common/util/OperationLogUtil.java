/*
 * Writes one row to the platform operation log per call and saves it at once. The row records the
 * app, entity, operation, description, model, current user and time.
 */
package kd.epm.epbs.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public class OperationLogUtil {
    public static final String LOG_ENTITY = "bos_log_operation";

    public static void writeLog(String appId, String entityNumber, IOperationTypeInfo opName, MultiLangEnumBridge opDescription) {
        // Logs without a model, recorded as model 0.
        writeLog(appId, entityNumber, opName, opDescription, 0L);
    }

    public static void writeLog(String appId, String entityNumber, IOperationTypeInfo opName, MultiLangEnumBridge opDescription, long modelId) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        // The app is looked up by number. When none matches, bizapp is left unset and the row is
        // still saved.
        DynamicObject app = QueryServiceHelper.queryOne("bos_app", "id", new QFilter[]{new QFilter("number", "=", appId)});
        if (app != null) {
            // Only the id is queried first; the full app record is then loaded because the field
            // takes an object.
            log.set("bizapp", BusinessDataServiceHelper.loadSingle(app.get("id"), "bos_app"));
        }
        log.set("bizobj", entityNumber);
        // opName is required, while a null opDescription stores a null description.
        log.set("opname", opName.getNameString());
        log.set("opdescription", opDescription == null ? null : opDescription.getDescription());
        log.set("model", modelId);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
