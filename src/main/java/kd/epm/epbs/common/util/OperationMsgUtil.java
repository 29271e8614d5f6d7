/*
 * Localized success texts shared by operations. Each is tied to its own resource key in the
 * epm-epbs-common module.
 */
package kd.epm.epbs.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public class OperationMsgUtil {
    private static final String MODULE = "epm-epbs-common";

    public static MultiLangEnumBridge getSucStatus() {
        return new MultiLangEnumBridge("成功", "OperationMsgUtil_0", MODULE);
    }

    /**
     * Returns the loaded string, while the other methods return a MultiLangEnumBridge.
     */
    public static String getSaveSucTip() {
        return ResManager.loadKDString("保存成功。", "OperationMsgUtil_1", MODULE, new Object[0]);
    }

    public static MultiLangEnumBridge getEnableSuccess() {
        return new MultiLangEnumBridge("启用成功。", "OperationMsgUtil_2", MODULE);
    }

    public static MultiLangEnumBridge getDisableSuccess() {
        return new MultiLangEnumBridge("禁用成功。", "OperationMsgUtil_3", MODULE);
    }

    /**
     * The %s placeholder is filled with the number passed in, such as a record's code; the disable
     * variant below works the same way.
     */
    public static MultiLangEnumBridge getEnableSucWithNumber(String number) {
        return new MultiLangEnumBridge("编码“%s”启用成功。", "OperationMsgUtil_4", MODULE, new Object[]{number});
    }

    public static MultiLangEnumBridge getDisableSucWithNumber(String number) {
        return new MultiLangEnumBridge("编码“%s”禁用成功。", "OperationMsgUtil_5", MODULE, new Object[]{number});
    }
}
