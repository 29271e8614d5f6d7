// Stand-in for the platform's tab control: holds the tab-select listeners that FormView.tabSelect fires.
package kd.bos.form.control;

import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    public void addTabSelectListener(TabSelectListener listener) {
        getListeners().add(listener);
    }
}
