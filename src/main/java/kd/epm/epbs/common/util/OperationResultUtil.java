/*
 * Shows an operation-failure dialog that names the operation and gives its reasons.
 */
package kd.epm.epbs.common.util;

import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

public class OperationResultUtil {

    public static void showOperationResult(IFormView view, OperationResult result, String operationName) {
        // Each error or validation message goes on its own line.
        String errors = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
        // When there are no detailed messages, falls back to the result's overall message.
        if (StringUtils.isEmpty(errors)) {
            errors = result.getMessage();
        }
        // The operation name fills the first placeholder and the reasons fill the second.
        view.showMessage(String.format(ResManager.loadKDString("%1$s失败：%2$s", "OperationResultUtil_0", "epm-epbs-common", new Object[0]), operationName, errors));
    }
}
