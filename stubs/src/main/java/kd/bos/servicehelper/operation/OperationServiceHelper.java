// Stand-in for the platform's operation service: "save", "delete" (refused while referenced), "enable", "disable" on the store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;

/**
 * Runs only "save", "delete", "enable" and "disable" directly on the in-memory DataStore, ignores
 * the OperateOption and reports any other key as unsupported, whereas the platform runs whatever
 * operation the entity configures, with its validators and plugins.
 */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        if ("delete".equals(operationKey)) {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject object : dataEntities) {
                pks.add(object.getPkValue());
            }
            delete(entityNumber, pks, result);
            return result;
        }
        if ("enable".equals(operationKey) || "disable".equals(operationKey)) {
            for (DynamicObject object : dataEntities) {
                boolean enable = "enable".equals(operationKey);
                boolean flag = object.getDataEntityType().getProperty("enable").getPropertyType() == Boolean.class;
                object.set("enable", flag ? (Object) enable : enable ? "1" : "0");
            }
        } else if (!"save".equals(operationKey)) {
            result.getValidateResult().addErrorInfo(new OperateErrorInfo(String.format(ResManager.loadKDString(
                    "不支持操作“%s”。", "OperationServiceHelper_0", "bos-servicehelper"), operationKey), null));
            return result;
        }
        DataStore.save(dataEntities);
        for (DynamicObject object : dataEntities) {
            result.getSuccessPkIds().add(object.getPkValue());
        }
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        return executeOperate(operationKey, entityNumber,
                BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entityNumber)), option);
    }

    private static void delete(String entityNumber, List<Object> pks, OperationResult result) {
        for (Object pk : pks) {
            DynamicObject user = DataStore.referencing(entityNumber, pk).stream()
                    .filter(row -> !entityNumber.equals(row.getDataEntityType().getName()) || !pks.contains(row.getPkValue()))
                    .findFirst().orElse(null);
            if (user != null) {
                result.getValidateResult().addErrorInfo(new OperateErrorInfo(String.format(ResManager.loadKDString(
                        "数据已被“%s”引用，不能删除。", "OperationServiceHelper_1", "bos-servicehelper"),
                        user.getDataEntityType().getDisplayName()), pk));
            } else if (DataStore.remove(entityNumber, pk)) {
                result.getSuccessPkIds().add(pk);
            }
        }
    }
}
