// Stand-in for the platform's base-data field editor: holds the F7 (lookup list) select listeners.
package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        getListeners().add(listener);
    }
}
