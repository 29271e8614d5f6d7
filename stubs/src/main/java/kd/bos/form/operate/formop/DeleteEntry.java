// Stand-in for the platform's delete-entry-rows operation: removes the selected rows of an entry grid.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class DeleteEntry extends FormOperate {
    private final String entryKey;

    public DeleteEntry(String operateKey, String entryKey) {
        super(operateKey);
        this.entryKey = entryKey;
    }

    public String getEntryKey() {
        return entryKey;
    }
}
