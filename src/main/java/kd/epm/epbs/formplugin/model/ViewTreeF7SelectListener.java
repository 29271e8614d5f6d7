package kd.epm.epbs.formplugin.model;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

/**
 * Views lookup: the form's own checks first, then the views are offered several at a time under their dimension.
 */
public class ViewTreeF7SelectListener implements BeforeF7SelectListener {
    private final BeforeF7SelectListener formListener;
    private final Long dimensionId;

    public ViewTreeF7SelectListener(BeforeF7SelectListener formListener, Long dimensionId) {
        this.formListener = formListener;
        this.dimensionId = dimensionId;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        formListener.beforeF7Select(e);
        if (e.isCancel()) {
            return;
        }
        e.getFormShowParameter().setCustomParam("dimensionId", dimensionId);
        ((ListShowParameter) e.getFormShowParameter()).setMultiSelect(true);
    }
}
