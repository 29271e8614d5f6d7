// Stand-in for the platform's attachment panel: the control a user uploads files into; holds the upload listeners.
package kd.bos.form.control;

import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {

    public void addUploadListener(UploadListener listener) {
        getListeners().add(listener);
    }
}
