// Stand-in for the platform's listener that adds filters before a list queries its rows.
package kd.bos.list.events;

import kd.bos.form.events.SetFilterEvent;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
