/*
 * Helpers for bill list pages: column builders that set key, list field key and caption in one
 * call, and a selection check on the "billlistap" control that shows a localized tip and returns
 * empty when the selection does not fit.
 */
package kd.epm.epbs.common.util;

import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.list.ComboListColumn;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.ListColumn;

public class BillListUtil {

    public static ListColumn createComboListColumn(String key, String fieldName, String caption) {
        return fill(new ComboListColumn(), key, fieldName, caption);
    }

    public static ListColumn createListColumn(String key, String caption) {
        // The key is used as the list field key as well.
        return fill(new ListColumn(), key, key, caption);
    }

    public static DynamicTextListColumn createDynamicTextListColumn(String key, String caption) {
        return fill(new DynamicTextListColumn(), key, key, caption);
    }

    /**
     * Generic so each creator gets back its own column type without a cast.
     */
    private static <T extends ListColumn> T fill(T column, String key, String fieldName, String caption) {
        column.setKey(key);
        column.setListFieldKey(fieldName);
        column.setCaption(caption);
        return column;
    }

    /**
     * The rows selected in "billlistap"; empty, with a tip, when none is selected or several are where one is required.
     */
    public static Optional<ListSelectedRowCollection> getSelect2Validate(IFormView view, boolean single) {
        // The view must hold a BillList under the key "billlistap"; any other control type fails
        // the cast.
        ListSelectedRowCollection rows = ((BillList) view.getControl("billlistap")).getSelectedRows();
        if (rows.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择数据。", "BillListUtil_0", "epm-epbs-common", new Object[0]));
            return Optional.empty();
        }
        // Example: single true with 2 rows selected gives the second tip and empty; single false
        // accepts any non-zero count.
        if (single && rows.size() > 1) {
            view.showTipNotification(ResManager.loadKDString("请只选择一条数据。", "BillListUtil_1", "epm-epbs-common", new Object[0]));
            return Optional.empty();
        }
        return Optional.of(rows);
    }
}
