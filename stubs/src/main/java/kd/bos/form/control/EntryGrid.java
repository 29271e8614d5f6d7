// Stand-in for the platform's entry grid: selected rows, custom properties, row-click and hyperlink listeners.
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {
    private int[] selectRows = new int[0];
    private final Map<String, Object> customProperties = new HashMap<>();

    @Override
    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        selectRows = rows.clone();
    }

    public Map<String, Object> getCustomProperties() {
        return customProperties;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        getListeners().add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        getListeners().add(listener);
    }

    /** A click on a row: it becomes the entry's current row, then the row-click listeners run. */
    public void entryRowClick(int row) {
        view.getModel().setEntryCurrentRowIndex(key, row);
        getListeners(RowClickEventListener.class).forEach(l -> l.entryRowClick(new RowClickEvent(this, row)));
    }
}
