// Stand-in for the platform's search box control: the text the user enters goes to its enter listeners.
package kd.bos.form.control;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    public void addEnterListener(SearchEnterListener listener) {
        getListeners().add(listener);
    }

    public void enter(String text) {
        getListeners(SearchEnterListener.class).forEach(l -> l.search(new SearchEnterEvent(this, text)));
    }
}
