/*
 * Immutable outcome of an operation: a success flag, a message and an optional payload. It is
 * built only through its two factories.
 */
package kd.epm.epbs.common.util;

public class EpbsOperationResult {
    private final boolean success;
    private final String msg;
    private final Object data;

    private EpbsOperationResult(boolean success, String msg, Object data) {
        this.success = success;
        this.msg = msg;
        this.data = data;
    }

    public static EpbsOperationResult success(String msg, Object data) {
        return new EpbsOperationResult(true, msg, data);
    }

    /**
     * A failure never carries data, so getData returns null for it.
     */
    public static EpbsOperationResult fail(String msg) {
        return new EpbsOperationResult(false, msg, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
