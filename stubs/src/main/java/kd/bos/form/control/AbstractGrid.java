// Stand-in for the platform's grid base: the grid's client state (its selected rows).
package kd.bos.form.control;

public abstract class AbstractGrid extends Control {

    public abstract int[] getSelectRows();

    public EntryState getEntryState() {
        return new EntryState(getSelectRows());
    }

    public static class EntryState {
        private final int[] selectedRows;

        EntryState(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }

        public int[] getSelectedRows() {
            return selectedRows.clone();
        }
    }
}
