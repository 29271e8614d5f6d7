/*
 * Builds a group tree (总部 > 华东 > 上海, plus 海外) with one base-data row per group and opens the
 * grouped list with a left-tree plugin and a list plugin. It then clicks nodes and adds, edits and
 * deletes groups through the group form opened from the list's shown parameters. It also shows the
 * default group of new records, tree search, a flat-group list and an F7 list with a group tree.
 * The static time counter gives every group a distinct createtime that rises in the order of
 * creation.
 */
package kd.epm.epbs.example;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.formplugin.EpbsGroupBaseDataFormPlugin;
import kd.epm.epbs.formplugin.EpbsGroupBaseDataLeftTreePlugin;
import kd.epm.epbs.formplugin.EpbsGroupBaseDataListPlugin;
import kd.epm.epbs.formplugin.EpbsGroupFormPlugin;
import kd.epm.epbs.formplugin.treelist.AbstractTreeListF7Plugin;

/**
 * Group base data, a group tree beside the list of base-data rows, and a list F7 with a left tree.
 */
public class GroupBaseDataExample extends Host {
    /**
     * Bumped on each use, so createtime runs Date(1), Date(2) and so on, in the order groups are
     * made.
     */
    private static long time = 1L;

    /** The app's part of a list F7 with a group tree. */
    public static class GroupTreeF7Plugin extends AbstractTreeListF7Plugin<DynamicTreeContext> {
        @Override
        protected DynamicTreeContext getDynamicTreeContext() {
            // The F7's tree is built over epbs_bdgroup.
            return new DynamicTreeContext("epbs_bdgroup");
        }
    }

    public static DynamicObject group(String number, String name, DynamicObject parent) {
        // A null parent makes a root group; numbers can repeat under different parents, as "01"
        // does three times in main.
        return save("epbs_bdgroup", "number", number, "name", name, "parent", parent, "createtime", new Date(time++));
    }

    public static ListView listView(String formId, String billFormId) {
        // Both plugins attach to one view: the left tree first, then the list.
        return new ListView(listParam(formId, billFormId, "epbs"), new EpbsGroupBaseDataLeftTreePlugin(), new EpbsGroupBaseDataListPlugin());
    }

    /**
     * Renders from the first top node, one line per node as "name (id)", with two more spaces of
     * indent for each level.
     */
    static String tree(FormView view) {
        StringBuilder text = new StringBuilder();
        append(text, ((TreeView) view.getControl("treeviewap")).getNodes().get(0), "");
        return text.toString();
    }

    private static void append(StringBuilder text, TreeNode node, String indent) {
        text.append("\n    ").append(indent).append(node.getText()).append(" (").append(node.getId()).append(")");
        // Leaf nodes may have null children, so recursion stops there.
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> append(text, child, indent + "  "));
        }
    }

    static String rows(ListView view) {
        // Lists the numbers of the list's current data rows, in order.
        return view.getBillList().getData().stream().map(r -> r.getString("number")).collect(Collectors.toList()).toString();
    }

    static String focus(FormView view) {
        return ((TreeView) view.getControl("treeviewap")).getTreeState().getFocusNodeId();
    }

    /**
     * Group forms shown by the list are opened with the group form plugin and loaded before use.
     */
    static FormView openShown(FormShowParameter shown) {
        FormView child = new FormView(shown, new EpbsGroupFormPlugin());
        child.load();
        return child;
    }

    public static void main(String[] args) {
        DynamicObject head = group("01", "总部", null);
        DynamicObject east = group("01", "华东", head);
        DynamicObject shanghai = group("01", "上海", east);
        DynamicObject abroad = group("02", "海外", null);
        save("epbs_groupbd", "number", "A", "name", "总部资料", "group", head);
        save("epbs_groupbd", "number", "B", "name", "华东资料", "group", east);
        save("epbs_groupbd", "number", "C", "name", "上海资料", "group", shanghai);
        save("epbs_groupbd", "number", "D", "name", "海外资料", "group", abroad);

        ListView view = listView("epbs_groupbd_list", "epbs_groupbd");
        System.out.println("licence: opened=" + view.preOpen() + ", message=" + view.getCancelMessage());
        view.load();
        // Prints the label text and the focused node as the view first shows them, before any
        // click.
        System.out.println("tree, label \"" + ((Label) view.getControl("labelap")).getText() + "\", focus " + focus(view) + ":" + tree(view));
        System.out.println("list of the root: " + rows(view));
        // A node click reloads the list; clicking 华东 and then 上海 shows whether rows of subgroups
        // are included.
        view.treeNodeClick("treeviewap", east.getString("id"));
        System.out.println("click 华东: list " + rows(view));
        view.treeNodeClick("treeviewap", shanghai.getString("id"));
        System.out.println("click 上海: list " + rows(view));

        // 华东 is focused first because btn_add is expected to take the focused node as the parent
        // printed from the shown parameter.
        view.treeNodeClick("treeviewap", east.getString("id"));
        view.click("btn_add");
        FormShowParameter shown = view.getShownForms().get(0);
        System.out.println("add: form " + shown.getFormId() + ", parent " + shown.getCustomParam("parent"));
        FormView child = openShown(shown);
        child.getModel().setValue("number", "02");
        child.getModel().setValue("name", "杭州");
        // createtime is set from the same counter so the new group sorts after the seeded ones.
        child.getModel().setValue("createtime", new Date(time++));
        child.doOperation("save");
        child.close();
        System.out.println("after add:" + tree(view));

        view.treeNodeClick("treeviewap", abroad.getString("id"));
        view.click("btn_edit");
        // Index 1, since the add form is still index 0 in the shown list.
        FormView edit = openShown(view.getShownForms().get(1));
        edit.getModel().setValue("name", "海外区");
        edit.doOperation("save");
        edit.close();
        System.out.println("after edit: focus " + focus(view) + "," + tree(view));

        // Focus is still on the edited 海外区, which record D uses, so the confirmed delete shows how
        // the view refuses it.
        view.click("btn_del");
        System.out.println("delete 海外区 (used by D): confirm " + view.getConfirms());
        view.confirmCallBack("btn_del", MessageBoxResult.Yes);
        System.out.println("delete refused: " + view.getMessages() + ", tree kept: " + (tree(view).contains("海外区")));
        // Reads 杭州's id from the add form's saved entity to focus it for deletion.
        long hangzhou = (Long) child.getModel().getDataEntity().getPkValue();
        view.treeNodeClick("treeviewap", String.valueOf(hangzhou));
        view.click("btn_del");
        view.confirmCallBack("btn_del", MessageBoxResult.Yes);
        System.out.println("delete 杭州: " + view.getNotifications() + ", focus " + focus(view) + "," + tree(view));

        view.treeNodeClick("treeviewap", east.getString("id"));
        // With 华东 focused, a new record is opened to see which group it starts with; a second one
        // passes a group custom parameter.
        BillShowParameter bill = view.openBill(null);
        FormView record = new FormView(bill, new EpbsGroupBaseDataFormPlugin());
        record.load();
        System.out.println("new record under 华东: group " + ((DynamicObject) record.getModel().getValue("group")).getString("name"));
        bill = view.openBill(null);
        bill.setCustomParam("group", abroad.getLong("id"));
        record = new FormView(bill, new EpbsGroupBaseDataFormPlugin());
        record.load();
        System.out.println("new record with group parameter 海外区: group " + ((DynamicObject) record.getModel().getValue("group")).getString("name"));

        // The names containing 海 are 上海 and 海外区; each searchnext moves the focus, and the list
        // follows.
        view.searchEnter("treesearch", "海");
        System.out.println("search 海: focus " + focus(view) + ", list " + rows(view));
        view.click("searchnext");
        System.out.println("next: focus " + focus(view) + ", list " + rows(view));
        view.click("searchnext");
        System.out.println("next again (wraps): focus " + focus(view) + ", list " + rows(view));

        // Flat groups have no parent, so each one is a top node in the tree.
        DynamicObject north = save("epbs_bdflatgroup", "number", "N", "name", "华北", "createtime", new Date(time++));
        DynamicObject south = save("epbs_bdflatgroup", "number", "S", "name", "华南", "createtime", new Date(time++));
        save("epbs_flatgroupbd", "number", "N1", "name", "华北资料", "group", north);
        save("epbs_flatgroupbd", "number", "S1", "name", "华南资料", "group", south);
        ListView flat = listView("epbs_flatgroupbd_list", "epbs_flatgroupbd");
        flat.load();
        System.out.println("flat groups: root visible " + ((TreeView) flat.getControl("treeviewap")).isRootVisible() + ", focus "
                + focus(flat) + " (华北), list " + rows(flat) + "," + tree(flat));
        flat.treeNodeClick("treeviewap", south.getString("id"));
        System.out.println("flat click 华南: list " + rows(flat));

        // The F7 list uses GroupTreeF7Plugin in place of the left-tree plugin, alongside the same
        // list plugin.
        ListView f7View = new ListView(listParam("epbs_groupbd_f7", "epbs_groupbd", "epbs"), new GroupTreeF7Plugin(), new EpbsGroupBaseDataListPlugin());
        f7View.load();
        f7View.treeNodeClick("treeviewap", east.getString("id"));
        System.out.println("F7 click 华东: list " + rows(f7View));
        // Selects the first row shown for 华东; btnok returns the selection as a
        // ListSelectedRowCollection.
        f7View.getBillList().selectRows(f7View.getBillList().getData().get(0).getPkValue());
        f7View.click("btnok");
        System.out.println("F7 OK: returned " + Arrays.toString(((ListSelectedRowCollection) f7View.getReturnData()).getPrimaryKeyValues()) + ", closed " + f7View.isClosed());
    }
}
