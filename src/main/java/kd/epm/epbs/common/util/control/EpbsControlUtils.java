/*
 * Registers listeners on form controls by key: F7 selectors, tabs, and an Enter-triggered search
 * over a tree.
 */
package kd.epm.epbs.common.util.control;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.epbs.common.tree.LeftTreeSearch;

public class EpbsControlUtils {

    public static void addF7SelectListener(IFormView view, BeforeF7SelectListener listener, String... keys) {
        for (String key : keys) {
            Control control = view.getControl(key);
            // Keys whose control is missing or is not a base data field are skipped silently.
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener(listener);
            }
        }
    }

    public static void addTabSelectListener(IFormView view, TabSelectListener listener, String[] keys) {
        // Each key must name a Tab control, or the cast fails.
        for (String key : keys) {
            ((Tab) view.getControl(key)).addTabSelectListener(listener);
        }
    }

    public static void addTreeSearchListener(IFormView view, String treeKey, String searchKey) {
        // The tree control is resolved once here and reused for every search.
        TreeView treeView = view.getControl(treeKey);
        // An anonymous subclass with no overrides, so each search runs LeftTreeSearch's own
        // leftSearch.
        LeftTreeSearch search = new LeftTreeSearch() {
        };
        ((Search) view.getControl(searchKey)).addEnterListener(e -> search.leftSearch(treeView, e.getText()));
    }
}
