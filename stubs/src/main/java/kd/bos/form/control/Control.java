// Stand-in for the platform's control: a key on a view holding the listeners plug-ins register on it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    private final List<Object> listeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public List<Object> getListeners() {
        return listeners;
    }

    public <L> List<L> getListeners(Class<L> type) {
        List<L> list = new ArrayList<>();
        for (Object l : listeners) {
            if (type.isInstance(l)) {
                list.add(type.cast(l));
            }
        }
        return list;
    }

    public void addClickListener(ClickListener listener) {
        listeners.add(listener);
    }

    /** A listener already added is not added twice. */
    public void addItemClickListener(ItemClickListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
