// Stand-in for the platform's operation options (variables passed to an operation).
package kd.bos.dataentity;

public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }
}
