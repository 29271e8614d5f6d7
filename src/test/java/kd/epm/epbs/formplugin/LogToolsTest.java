/*
 * Covers the operation-log lists, the OLAP query-log report, the clear-cache and debug-switch
 * tool, and the ManageRefPropsPlugin field picker. setUp resets the store and the OLAP server,
 * saves model M1, drops any cached model key for its id, and opens the OLAP log report over the
 * dimensions Entity and Account. Picker tests call the plugin's static open methods with a caller
 * plugin bound to the parent view. They then wrap the last parameter that view showed in a new
 * loaded form and drive its tree and grid. Assertions read notifications, confirmations, shown
 * forms, stored rows and return data.
 */
package kd.epm.epbs.formplugin;

import static kd.epm.epbs.example.Host.last;
import static kd.epm.epbs.example.Host.listParam;
import static kd.epm.epbs.example.Host.param;
import static kd.epm.epbs.example.Host.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.olap.OlapServer;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.DataStore;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.example.LogToolsExample;
import kd.epm.epbs.formplugin.bd.manage.ManageRefPropsPlugin;
import kd.epm.epbs.formplugin.log.bosLog.EpbsLogOperactionListOldPlugin;
import kd.epm.epbs.formplugin.log.bosLog.EpbsLogOperactionListPlugin;
import kd.epm.epbs.formplugin.tools.EpbsClearCacheFormPlugin;

class LogToolsTest {
    private DynamicObject model;
    private FormView report;
    /**
     * Caller plugin for the picker open methods; binding it to parent below makes every form it
     * opens show up in parent.getShownForms().
     */
    private final AbstractFormPlugin caller = new AbstractFormPlugin();
    private final FormView parent = new FormView(param("epbs_paramsetting", "epbs"), caller);

    @BeforeEach
    void setUp() {
        DataStore.reset();
        OlapServer.reset();
        model = save("epbs_model", "number", "M1", "srcappnum", "epbs");
        EpbsModelCacheHelper.invalidateModelKeyById(model.getLong("id"));
        // Report opened for M1 with Entity and Account as its query dimensions.
        report = LogToolsExample.openOlapLog(model, "Entity", "Account");
    }

    private boolean search(String entity, String account) {
        // Returns whether the report accepted the search for the given entity and account members.
        return LogToolsExample.search(report, entity, account);
    }

    @Test
    void logListsShowTheSuiteAppsAndHistoryOpensOnceThenActivates() {
        DynamicObject epbs = save("bos_app", "number", "epbs");
        // Three logs: a save in epbs, an audit in gl, and a delete in the old-log table.
        save("bos_log_operation", "bizapp", epbs, "opname", "保存");
        save("bos_log_operation", "bizapp", save("bos_app", "number", "gl"), "opname", "审核");
        save("epbs_log_operation_old", "bizapp", epbs, "opname", "删除");
        // Listed under app epbs, only the epbs row of bos_log_operation is expected; the gl row
        // and the old table are left out.
        ListView list = new ListView(listParam(null, "bos_log_operation", "epbs"), new EpbsLogOperactionListPlugin());
        list.load();
        assertEquals(Collections.singletonList("保存"), list.getBillList().getData().stream().map(r -> r.getString("opname")).collect(Collectors.toList()));
        // The history button opens a list over epbs_log_operation_old; a second click opens
        // nothing new and activates the page already open.
        list.itemClick("toolbarap", "history_operation_log");
        ListView old = new ListView((ListShowParameter) list.getShownForms().get(0), new EpbsLogOperactionListOldPlugin());
        old.load();
        assertEquals("epbs_log_operation_old", old.getFormShowParameter().getBillFormId());
        assertEquals(1, old.getBillList().getData().size());
        list.itemClick("toolbarap", "history_operation_log");
        assertEquals(1, list.getShownForms().size());
        assertEquals(Collections.singletonList(old.getPageId()), old.getClientActions().get("activate"));
    }

    @Test
    void olapLogChecksTheQueryLinksTracesAndTellsTheRetention() {
        ReportList list = report.getControl("reportlistap");
        // The first column is a hyperlink, which the trace check at the end relies on.
        assertTrue(((ReportColumn) list.getColumns().get(0)).isHyperlink());
        assertTrue(((FieldEdit) report.getControl("startdatetime")).getTips().get(0).getContent().getLocaleValue().contains("保留30天"));
        // Explicit members pass. All members of both dimensions exceed the 10000-combination limit
        // and are refused with a notification. All entities with one account needs a confirmation
        // first.
        assertTrue(search("E1,E2", "A1"));
        assertFalse(search("AllEntity", "AllAccount"));
        assertTrue(last(report.getNotifications()).contains("不支持查询维度成员组合个数超过10000"));
        assertFalse(search("AllEntity", "A1"));
        assertEquals(1, report.getConfirms().size());
        report.confirmCallBack("ValidateQueryParam", MessageBoxResult.Yes);
        // Answering Yes runs the held query, bringing the count to two.
        assertEquals(2, list.getQueries().size());
        // The same search is held for confirmation again, so one Yes covers only one run.
        assertFalse(search("AllEntity", "A1"));

        // Builds a minimal row with a transactionid so the hyperlink click has data at row 0.
        DynamicObjectType rowType = new DynamicObjectType("olaplog");
        rowType.registerProperty(new DynamicSimpleProperty("transactionid", String.class));
        DynamicObject row = new DynamicObject(rowType);
        row.set("transactionid", "TX9");
        list.getReportModel().getRows().add(row);
        list.hyperLinkClick("transactionid", 0);
        FormShowParameter msg = last(report.getShownForms());
        assertEquals("epbs_olap_log_msg", msg.getFormId());
        assertEquals("TX9", msg.getCustomParam("transactionid"));
        // The cube number passed to the trace form is the model number, M1.
        assertEquals("M1", msg.getCustomParam("cubeNumber"));
    }

    @Test
    void emptyOrMissingDimensionMembersAreIncomplete() {
        // An empty member list and an unknown member both count as an incomplete dimension.
        assertFalse(search("E1", ""));
        assertFalse(search("E1", "NOSUCH"));
        assertEquals(Arrays.asList("请选择完整维度。", "请选择完整维度。"), report.getNotifications());
    }

    private FormView clearCacheTool() {
        FormView view = new FormView(param("epbs_clearcache", "epbs"), new EpbsClearCacheFormPlugin());
        assertFalse(view.preOpen());
        view.load();
        // App epbs and cache type "model" are what the query and clear buttons act on.
        view.getModel().setValue("appnum", "epbs");
        view.getModel().setValue("cachetype", "model");
        return view;
    }

    @Test
    void debugSwitchesAreSavedAsABitSumAndTheModelCacheIsCleared() {
        // Stored value 3 has bits 1 and 2 set, so isdebug_2 opens ticked.
        save("epbs_paramsetting", "modelid", 0L, "number", "debugswitcher", "value", "3");
        FormView view = clearCacheTool();
        assertEquals(true, view.getModel().getValue("isdebug_2"));
        view.getModel().setValue("isdebug_1", false);
        // Unticking bit 1 and ticking 64 gives 2 + 64 = 66, the sum saved as debugswitcher.
        view.getModel().setValue("isdebug_64", true);
        view.getModel().setValue("isshareruleserial", true);
        view.click("debug_btnsave");
        Map<String, String> saved = DataStore.rows("epbs_paramsetting").stream()
                .collect(Collectors.toMap(r -> r.getString("number"), r -> r.getString("value")));
        assertEquals("66", saved.get("debugswitcher"));
        // The share-rule switch is saved as its own row with value "true".
        assertEquals("true", saved.get("isshareruleserial"));

        // Querying M1, then adding a Period dimension and clearing, makes the next query return
        // the new dimension list, in the form "number: dimensions".
        view.getModel().setValue("cachekey", "M1");
        view.click("query");
        save("epbs_dimension", "number", "Period", "model", model);
        view.click("clear");
        view.click("query");
        assertEquals("M1: Entity,Account,Period", view.getModel().getValue("cachevalue"));
    }

    @Test
    void aFailedCacheOperationKeepsTheValueAndTellsWhy() {
        FormView view = clearCacheTool();
        // For an unknown model the tool notifies the reason and leaves the previous cache value
        // untouched.
        view.getModel().setValue("cachevalue", "old");
        view.getModel().setValue("cachekey", "MX");
        view.click("query");
        assertEquals("应用下不存在模型“MX”。", last(view.getNotifications()));
        assertEquals("old", view.getModel().getValue("cachevalue"));
    }

    private FormView entityPicker(String entity) {
        // "number" is both preselected and listed in lockValues.
        Map<String, Object> lock = Collections.singletonMap("lockValues", Collections.singletonList("number"));
        // Multi-select picker over an entity's fields, with "refprops" as the callback key.
        ManageRefPropsPlugin.openF7(caller, "选择字段", entity, Collections.singletonList("number"), "refprops", true, lock);
        FormView picker = new FormView(last(parent.getShownForms()), new ManageRefPropsPlugin());
        picker.load();
        return picker;
    }

    private static List<String> grid(FormView picker) {
        // Reads ftname from each grid row in order.
        return picker.getModel().getEntryEntity("ftargetprops").stream().map(r -> r.getString("ftname")).collect(Collectors.toList());
    }

    @Test
    void pickerKeepsTreeAndGridInStepAndReturnsTheChoice() {
        FormView picker = entityPicker("epbs_paramsetting");
        TreeView tree = picker.getControl("fieldtree");
        // The entity node's children list the fields in this order.
        assertEquals(Arrays.asList("id", "modelid", "number", "value", "name"),
                tree.getNodes().get(0).getChildren().stream().map(n -> n.getId()).collect(Collectors.toList()));
        // Checking and unchecking tree nodes adds and removes grid rows in the same order.
        tree.treeNodeCheck("value", true);
        tree.treeNodeCheck("name", true);
        tree.treeNodeCheck("value", false);
        assertEquals(Arrays.asList("number", "name"), grid(picker));
        ((EntryGrid) picker.getControl("ftargetprops")).selectRows(1);
        picker.click("btnremove");
        assertEquals(Collections.singletonList("number"), tree.getTreeState().getCheckedNodeIds());
        picker.click("btnok");
        // The choice comes back under the key "RefProps".
        assertEquals(Collections.singletonList("number"), ((Map<?, ?>) picker.getReturnData()).get("RefProps"));
        assertTrue(picker.isClosed());
        // An entry of example_order appears as node "lines" with its fields as children, ids
        // prefixed by the entry name.
        TreeNode lines = ((TreeView) entityPicker("example_order").getControl("fieldtree")).getNodes().get(0).getTreeNode("lines", 16);
        assertEquals("lines[lines.qty]", lines.getId() + lines.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()));
    }

    @Test
    void lockedRowsAreNotRemoved() {
        FormView picker = entityPicker("epbs_paramsetting");
        ((TreeView) picker.getControl("fieldtree")).treeNodeCheck("value", true);
        ((EntryGrid) picker.getControl("ftargetprops")).selectRows(0, 1);
        picker.click("btnremove");
        assertEquals(Arrays.asList("number", "value"), grid(picker));
    }

    /**
     * Builds fields f0 to f(n-1) in insertion order, opens the table picker for t_data, and forces
     * OnlySelectLeaf to "true" before loading.
     */
    private FormView tablePicker(int fields, List<String> value, boolean multi) {
        Map<String, String> fieldMap = new LinkedHashMap<>();
        for (int i = 0; i < fields; i++) {
            fieldMap.put("f" + i, "字段" + i);
        }
        ManageRefPropsPlugin.openEpdmDataModel(caller, "选择字段", "t_data", fieldMap, value, "fields", multi);
        FormShowParameter p = last(parent.getShownForms());
        p.setCustomParam("OnlySelectLeaf", "true");
        FormView picker = new FormView(p, new ManageRefPropsPlugin());
        picker.load();
        return picker;
    }

    @Test
    void onlyLeavesArePickedWhenAsked() {
        FormView picker = tablePicker(2, Collections.emptyList(), false);
        TreeView tree = picker.getControl("fieldtree");
        // Clicking leaf f1 adds it; clicking the table node adds nothing in single-select mode.
        tree.treeNodeClick("t_data", "f1");
        tree.treeNodeClick("", "t_data");
        assertEquals(Collections.singletonList("f1"), grid(picker));
        // A preselected value absent from the field map ("gone") does not reach the grid; only the
        // newly checked f0 is listed.
        FormView stale = tablePicker(1, Collections.singletonList("gone"), true);
        ((TreeView) stale.getControl("fieldtree")).treeNodeCheck("f0", true);
        assertEquals(Collections.singletonList("f0"), grid(stale));
    }

    @Test
    void atMostFiftyFieldsAreReturned() {
        // 51 fields, all preselected, exceed the limit of 50, so OK notifies and the picker stays
        // open.
        FormView picker = tablePicker(51, IntStream.range(0, 51).mapToObj(i -> "f" + i).collect(Collectors.toList()), true);
        picker.click("btnok");
        assertEquals("选入字段不能大于“50”，请重新选择。", last(picker.getNotifications()));
        assertFalse(picker.isClosed());
    }
}
