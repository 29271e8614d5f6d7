/*
 * Check outcome made of a pass flag, an error message and an ordered map of per-item messages; the
 * flag can be changed after construction, but the message cannot.
 */
package kd.epm.epbs.business.model.view.valid;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class ValidResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * A result starts as passing unless a constructor says otherwise.
     */
    private boolean ok = true;
    private String errMsg;
    /**
     * Insertion-ordered and final; entries are added through the returned map itself.
     */
    private final Map<String, String> validResultMap = new LinkedHashMap<>(16);

    public ValidResult() {
    }

    /**
     * Giving only a message produces a failed result.
     */
    public ValidResult(String errMsg) {
        this(false, errMsg);
    }

    public ValidResult(boolean ok, String errMsg) {
        this.ok = ok;
        this.errMsg = errMsg;
    }

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public Map<String, String> getValidResultMap() {
        return validResultMap;
    }
}
