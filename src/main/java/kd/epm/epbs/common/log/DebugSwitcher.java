package kd.epm.epbs.common.log;

/**
 * Snapshot of the debug settings; only classes in this package can create one.
 */
public class DebugSwitcher {
    private final int debugBits;
    private final boolean shareRuleSerial;

    DebugSwitcher(int debugBits, boolean shareRuleSerial) {
        this.debugBits = debugBits;
        this.shareRuleSerial = shareRuleSerial;
    }

    public boolean isDebug_BIZ(int bit) {
        // True only when every bit of the mask is set. With debugBits 6, masks 2 and 6 pass, mask
        // 1 fails, and 0 or a negative mask always fails.
        return bit > 0 && (debugBits & bit) == bit;
    }

    public boolean isShareRuleSerial() {
        return shareRuleSerial;
    }
}
