/*
 * Holds the two options that NewBaseDataF7Utils copies into the F7 form's custom params:
 * multi-select is on unless turned off, and a selection is not required unless set.
 */
package kd.epm.epbs.business.bd.manage.f7;

import java.io.Serializable;

public class BaseDataF7Parameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean multiSelect = true;
    private boolean mustSelected;

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isMustSelected() {
        return mustSelected;
    }

    public void setMustSelected(boolean mustSelected) {
        this.mustSelected = mustSelected;
    }
}
