/*
 * Drives the group-tree list for base data: records of epbs_groupbd are grouped by epbs_bdgroup
 * rows, and a left tree of groups filters the list on the right. The tests cover building and
 * refreshing the tree, filtering by a clicked group and all its descendants, adding, editing and
 * deleting groups through modal forms and their callbacks, searching the tree, the tree-list F7,
 * node ids that mean no group, forms without a usable group field, and flat groups. setUp saves
 * two root groups, one with two levels below it, and one record per group, then loads a shared
 * list view. Helpers read the tree control, list row numbers and node texts, and click nodes on
 * that view.
 */
package kd.epm.epbs.formplugin;

import static kd.epm.epbs.example.GroupBaseDataExample.group;
import static kd.epm.epbs.example.GroupBaseDataExample.listView;
import static kd.epm.epbs.example.Host.listParam;
import static kd.epm.epbs.example.Host.save;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.DataStore;
import kd.epm.epbs.example.GroupBaseDataExample.GroupTreeF7Plugin;

class GroupBaseDataTest {
    /**
     * Hierarchy from setUp: head is a root, east sits under head, shanghai under east; abroad is a
     * second root.
     */
    private DynamicObject head;
    private DynamicObject east;
    private DynamicObject shanghai;
    private DynamicObject abroad;
    /**
     * Shared list view loaded in setUp; click() and most assertions act on it.
     */
    private ListView view;

    @BeforeEach
    void setUp() {
        DataStore.reset();
        head = group("01", "总部", null);
        east = group("01", "华东", head);
        shanghai = group("01", "上海", east);
        abroad = group("02", "海外", null);
        save("epbs_groupbd", "number", "A", "group", head);
        save("epbs_groupbd", "number", "B", "group", east);
        save("epbs_groupbd", "number", "C", "group", shanghai);
        save("epbs_groupbd", "number", "D", "group", abroad);
        // List form id first, then the data entity it lists.
        view = listView("epbs_groupbd_list", "epbs_groupbd");
        view.load();
    }

    private static TreeView tree(FormView view) {
        return view.getControl("treeviewap");
    }

    private static List<String> rows(ListView view) {
        // Keeps list order, so assertions check order as well as content.
        return view.getBillList().getData().stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    private static List<String> texts(TreeNode node) {
        // A node with no children may return null here, which is treated as an empty list.
        return node.getChildren() == null ? Collections.emptyList() : node.getChildren().stream().map(TreeNode::getText).collect(Collectors.toList());
    }

    private void click(Object node) {
        // Takes either a group, clicked by its id string, or a raw node id such as "0", "root" or
        // "#".
        view.treeNodeClick("treeviewap", node instanceof DynamicObject ? ((DynamicObject) node).getString("id") : node);
    }

    @Test
    void treeOfGroupsWithLabelRootClickedAndRefresh() {
        // The single top node wraps the root groups only; 上海 appears under 华东, not at the top.
        TreeNode root = tree(view).getNodes().get(0);
        assertEquals(Arrays.asList("总部", "海外"), texts(root));
        assertEquals(Collections.singletonList("上海"), texts(root.getTreeNode(east.getString("id"))));
        assertEquals("资料分组", ((Label) view.getControl("labelap")).getText());
        // On open the focus sits on node "0" and the list shows all four records, i.e. no group
        // filter.
        assertEquals("0", tree(view).getTreeState().getFocusNodeId());
        assertEquals(Arrays.asList("A", "B", "C", "D"), rows(view));
        // A group saved after load appears only once the refresh button rebuilds the tree, added
        // after the existing roots.
        group("03", "海南", null);
        view.itemClick("toolbarap", "bar_refresh");
        assertEquals(Arrays.asList("总部", "海外", "海南"), texts(tree(view).getNodes().get(0)));
    }

    @Test
    void addEditDeleteThroughModalFormsAndCallbacks() {
        click(east);
        // With east focused, add opens epbs_bdgroup modally in ADDNEW status with east's id as the
        // "parent" custom parameter.
        view.click("btn_add");
        FormShowParameter add = view.getShownForms().get(0);
        assertEquals("epbs_bdgroup", add.getFormId());
        assertEquals(ShowType.Modal, add.getOpenStyle().getShowType());
        assertEquals(OperationStatus.ADDNEW, add.getStatus());
        assertEquals(east.getLong("id"), (long) add.getCustomParam("parent"));
        // Once a group is stored under east, the btn_add closed callback with null data is
        // expected to rebuild the tree so 杭州 follows 上海.
        DynamicObject added = group("02", "杭州", east);
        view.closedCallBack("btn_add", null);
        assertEquals(Arrays.asList("上海", "杭州"), texts(tree(view).getNodes().get(0).getTreeNode(east.getString("id"))));

        // Edit opens the focused group (still east) by primary key in EDIT status.
        view.click("btn_edit");
        assertEquals(east.getLong("id"), view.getShownForms().get(1).getPkId());
        assertEquals(OperationStatus.EDIT, view.getShownForms().get(1).getStatus());

        click(added);
        // Delete only asks for confirmation; the Yes callback removes the row, notifies success
        // and drops the node from the tree.
        view.click("btn_del");
        assertEquals(Collections.singletonList("确认要删除选中的数据吗？"), view.getConfirms());
        view.confirmCallBack("btn_del", MessageBoxResult.Yes);
        assertNull(DataStore.find("epbs_bdgroup", added.getLong("id")));
        assertEquals(Collections.singletonList("删除成功。"), view.getNotifications());
        assertEquals(Collections.singletonList("上海"), texts(tree(view).getNodes().get(0).getTreeNode(east.getString("id"))));
    }

    @Test
    void listShowsTheGroupAndItsDescendants() {
        click(shanghai);
        view.click("btn_add");
        // Wraps the shown parameter in a real group form, so the parent arrives through the custom
        // parameter set by the add button.
        FormView add = new FormView(view.getShownForms().get(0), new EpbsGroupFormPlugin());
        add.load();
        add.getModel().setValue("number", "02");
        add.doOperation("save");
        // Record E hangs on the new group two levels below east.
        save("epbs_groupbd", "number", "E", "group", add.getModel().getDataEntity());
        click(east);
        // Clicking east lists east's record plus those of its child and grandchild groups, so
        // descendants at every depth are included.
        assertEquals(Arrays.asList("B", "C", "E"), rows(view));
        click(shanghai);
        assertEquals(Arrays.asList("C", "E"), rows(view));
    }

    @Test
    void newRecordTakesGroupFromParameterOrTreeNode() {
        click(east);
        // With a null "group" parameter the focused node (east) is used; an explicit id (abroad)
        // takes precedence.
        assertEquals("华东", newRecord(null).getString("name"));
        assertEquals("海外", newRecord(abroad.getLong("id")).getString("name"));
        for (String node : new String[]{"0", "root", "abc"}) {
            // The current node is read from the page cache key "nodeId"; "0", "root" and an id
            // matching no group all leave the group empty.
            view.getPageCache().put("nodeId", node);
            assertNull(newRecord(null));
        }
    }

    private DynamicObject newRecord(Object group) {
        // Parameter for a new record opened from the list.
        BillShowParameter bill = view.openBill(null);
        bill.setCustomParam("group", group);
        FormView record = new FormView(bill, new EpbsGroupBaseDataFormPlugin());
        record.load();
        return (DynamicObject) record.getModel().getValue("group");
    }

    @Test
    void searchMovesTheFocusAmongMatches() {
        // "海" matches 上海 and 海外; the first match gets the focus and the list narrows to its record
        // C.
        view.searchEnter("treesearch", "海");
        assertEquals(shanghai.getString("id"), tree(view).getTreeState().getFocusNodeId());
        assertEquals(Collections.singletonList("C"), rows(view));
        view.click("searchnext");
        // Moving to the next match also expands root "0" so the focused node is visible.
        assertEquals(abroad.getString("id"), tree(view).getTreeState().getFocusNodeId());
        assertTrue(tree(view).getExpanded().contains("0"));
        // With two matches, stepping back twice from 海外 passes 上海 and wraps round to 海外 again.
        view.click("searchbefore");
        view.click("searchbefore");
        assertEquals(abroad.getString("id"), tree(view).getTreeState().getFocusNodeId());
        // A third match 海南 is added, found by a fresh search, then deleted; stepping back
        // afterwards is expected to land on 海外.
        DynamicObject hainan = group("03", "海南", null);
        view.itemClick("toolbarap", "bar_refresh");
        view.searchEnter("treesearch", "海");
        click(hainan);
        view.click("btn_del");
        view.confirmCallBack("btn_del", MessageBoxResult.Yes);
        view.click("searchbefore");
        assertEquals(abroad.getString("id"), tree(view).getTreeState().getFocusNodeId());
        // A search with no match adds a notification after the earlier delete success message.
        view.searchEnter("treesearch", "无");
        assertEquals(Arrays.asList("删除成功。", "没有找到匹配的节点。"), view.getNotifications());
    }

    @Test
    void treeListF7RefreshesOnNodeClickAndReturnsSelection() {
        // The F7 list combines the tree plugin with the list plugin; clicking east stores its id
        // under "nodeId" and lists only east's branch.
        ListView f7 = new ListView(listParam("epbs_groupbd_f7", "epbs_groupbd", null), new GroupTreeF7Plugin(), new EpbsGroupBaseDataListPlugin());
        f7.load();
        f7.treeNodeClick("treeviewap", east.getString("id"));
        assertEquals(east.getString("id"), f7.getPageCache().get("nodeId"));
        assertEquals(Arrays.asList("B", "C"), rows(f7));
        // Selects the second row (C) by primary key; OK must return exactly that key and close.
        Object pk = f7.getBillList().getData().get(1).getPkValue();
        f7.getBillList().selectRows(pk);
        f7.click("btnok");
        assertArrayEquals(new Object[]{pk}, ((ListSelectedRowCollection) f7.getReturnData()).getPrimaryKeyValues());
        assertTrue(f7.isClosed());
    }

    @Test
    void nodeIdsMeaningNoGroupShowAllAndOpenNothing() {
        // "0", "root" and "#" each clear the group filter after east was focused, and edit and
        // delete then open no form and ask no confirmation.
        for (String node : new String[]{"0", "root", "#"}) {
            click(east);
            click(node);
            assertEquals(Arrays.asList("A", "B", "C", "D"), rows(view));
            view.click("btn_edit");
            view.click("btn_del");
        }
        assertTrue(view.getShownForms().isEmpty());
        assertTrue(view.getConfirms().isEmpty());
    }

    @Test
    void formWithoutGroupBasedataField() {
        // Both setups are expected to fail at load with a KDBizException carrying the plugin's
        // message, one for a group field that is not basedata and one when no group basedata is
        // found.
        KDBizException e = assertThrows(KDBizException.class, () -> listView("epbs_bdgroup_list", "epbs_bdgroup").load());
        assertEquals("分组字段必须是基础资料。", e.getMessage());
        FormShowParameter p = new FormShowParameter();
        p.setFormId("epbs_groupbd");
        FormView form = new FormView(p, new EpbsGroupBaseDataLeftTreePlugin());
        assertEquals("没有找到分组基础资料。", assertThrows(KDBizException.class, form::load).getMessage());
    }

    @Test
    void deleteCancelledOrFailingKeepsTheGroup() {
        // abroad is referenced by record D: No does nothing; Yes fails with a message naming the
        // referencing entity, gives no success notification, keeps the row and keeps the focus.
        click(abroad);
        view.click("btn_del");
        view.confirmCallBack("btn_del", MessageBoxResult.No);
        view.confirmCallBack("btn_del", MessageBoxResult.Yes);
        assertEquals(Collections.singletonList("删除失败：数据已被“分组资料”引用，不能删除。"), view.getMessages());
        assertTrue(view.getNotifications().isEmpty());
        assertEquals(abroad.getString("id"), DataStore.find("epbs_bdgroup", abroad.getLong("id")).getString("id"));
        assertEquals(abroad.getString("id"), tree(view).getTreeState().getFocusNodeId());
    }

    @Test
    void flatGroupsHideRootClickFirstChildAndListTheExactGroup() {
        DynamicObject north = save("epbs_bdflatgroup", "number", "N");
        DynamicObject south = save("epbs_bdflatgroup", "number", "S");
        save("epbs_flatgroupbd", "number", "N1", "group", north);
        save("epbs_flatgroupbd", "number", "S1", "group", south);
        ListView flat = listView("epbs_flatgroupbd_list", "epbs_flatgroupbd");
        flat.load();
        // For flat groups the root is hidden, the first group is focused on load, and the list
        // shows only that group's records, not descendants.
        assertFalse(tree(flat).isRootVisible());
        assertEquals(north.getString("id"), tree(flat).getTreeState().getFocusNodeId());
        assertEquals(Collections.singletonList("N1"), rows(flat));
        flat.treeNodeClick("treeviewap", south.getString("id"));
        assertEquals(Collections.singletonList("S1"), rows(flat));
    }
}
