/*
 * Exercises several tool forms against seeded rows. First it shows the operation log list and its
 * history list, which is opened from a toolbar button and clicked a second time. Next the OLAP
 * trace log runs over a cube of 120 members per dimension, with query-size checks and a
 * confirmation. Then the cache and debug form saves switches and queries and clears a model's
 * cache. Last, the property picker is opened as an F7 over an entity, an entity with an entry, and
 * a database table. Each part builds its view from a Host parameter and reads results back through
 * notifications, shown forms, return data or DataStore.
 */
package kd.epm.epbs.example;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.DataStore;
import kd.epm.epbs.formplugin.bd.manage.ManageRefPropsPlugin;
import kd.epm.epbs.formplugin.log.bosLog.EpbsLogOperactionListOldPlugin;
import kd.epm.epbs.formplugin.log.bosLog.EpbsLogOperactionListPlugin;
import kd.epm.epbs.formplugin.log.olap.v2.TraceOlapLogPluginV2;
import kd.epm.epbs.formplugin.tools.EpbsClearCacheFormPlugin;

/**
 * Operation log lists, OLAP trace log, cache and debug tool, entity property picker.
 */
public class LogToolsExample extends Host {

    public static void main(String[] args) {
        DynamicObject epbs = save("bos_app", "number", "epbs", "name", "基础服务");
        DynamicObject gl = save("bos_app", "number", "gl", "name", "总账");
        // One row per app in each of the two log entities, so the lists show which apps' rows are
        // kept.
        save("bos_log_operation", "bizapp", epbs, "opname", "保存", "opdescription", "模型M1保存成功。");
        save("bos_log_operation", "bizapp", gl, "opname", "审核", "opdescription", "凭证审核成功。");
        save("epbs_log_operation_old", "bizapp", epbs, "opname", "删除");
        save("epbs_log_operation_old", "bizapp", gl, "opname", "删除");

        // The list is built with a null formId; only the bill form and app are set.
        ListView list = new ListView(listParam(null, "bos_log_operation", "epbs"), new EpbsLogOperactionListPlugin());
        list.load();
        System.out.println("log list: " + apps(list));
        // The history button shows a list parameter; its bill form, show type, target key and
        // preset filters are printed.
        list.itemClick("toolbarap", "history_operation_log");
        ListShowParameter old = (ListShowParameter) list.getShownForms().get(0);
        System.out.println("history opened: form=" + old.getBillFormId() + ", showType=" + old.getOpenStyle().getShowType()
                + ", target=" + old.getOpenStyle().getTargetKey() + ", filter=" + old.getListFilterParameter().getQFilters());
        ListView oldList = new ListView(old, new EpbsLogOperactionListOldPlugin());
        oldList.load();
        System.out.println("history list: " + apps(oldList));
        // A second click prints the shown-form count and any "activate" action, to tell a reopen
        // apart from a reuse.
        list.itemClick("toolbarap", "history_operation_log");
        System.out.println("history again: shown=" + list.getShownForms().size() + ", activated=" + oldList.getClientActions().get("activate"));

        DynamicObject model = save("epbs_model", "number", "M1", "name", "预算模型", "srcappnum", "epbs");
        olapLog(openOlapLog(model, "Entity", "Account", "Period"));
        clearCache(model);
        propertyPicker();
    }

    /** The model's dimensions, biz model, query maximum (100) and cube (30 days kept; 120 members under AllEntity/AllAccount). */
    public static FormView openOlapLog(DynamicObject model, String... dims) {
        // The cube is named after the model number, so the biz model's cubenumber at 627 points at
        // it.
        OlapServer.Cube cube = OlapServer.createCube(model.getString("number"));
        cube.setConfigItem("commandsLogCleanDays", 30L);
        for (String dim : dims) {
            save("epbs_dimension", "number", dim, "name", dim, "model", model);
            // Each dimension gets a root All<dim> and 120 children named by its first letter, so
            // Entity gives E1 to E120 under AllEntity.
            cube.saveMember(dim, "All" + dim, null);
            for (int i = 1; i <= 120; i++) {
                cube.saveMember(dim, dim.charAt(0) + String.valueOf(i), "All" + dim);
            }
        }
        // The maximum query count is stored as the string "100" in a paramsetting row.
        save("epbs_paramsetting", "modelid", 0L, "number", "POlapLogMaxQueryCount", "value", "100");
        FormShowParameter p = param("epbs_traceolaplog", "epbs");
        p.setCustomParam("KEY_MODEL_ID", model.getLong("id"));
        p.setCustomParam("bizmodel", save("epbs_bizmodel", "number", "BM1", "model", model, "cubenumber", model.getString("number")).getLong("id"));
        FormView view = new FormView(p, new TraceOlapLogPluginV2());
        view.load();
        return view;
    }

    private static void olapLog(FormView view) {
        ReportList list = view.getControl("reportlistap");
        // Prints every column's field key, with "(link)" added to hyperlink columns.
        System.out.println("columns: " + list.getColumns().stream().map(c -> ((ReportColumn) c).getFieldKey()
                + (((ReportColumn) c).isHyperlink() ? "(link)" : "")).collect(Collectors.toList()));
        System.out.println("date tip: " + ((FieldEdit) view.getControl("startdatetime")).getTips().get(0).getContent().getLocaleValue());
        // Members are set row by row in the order the dimensions were saved (Entity, Account,
        // Period); E1,E2 × A1 × P1 is 2 combinations.
        System.out.println("complete choice: searched=" + search(view, "E1,E2", "A1", "P1"));
        // Period is left empty, so the search should not run and a tip is shown.
        System.out.println("incomplete choice: searched=" + search(view, "E1", "A1", "") + ", tip=" + last(view.getNotifications()));
        // AllEntity × AllAccount expands to 120 × 120 = 14,400 combinations.
        System.out.println("120 x 120 combinations: searched=" + search(view, "AllEntity", "AllAccount", "P1") + ", tip=" + last(view.getNotifications()));
        // AllEntity × A1 × P1 is 120 combinations, above the stored maximum of 100, so a
        // confirmation is asked for.
        System.out.println("120 > max 100: searched=" + search(view, "AllEntity", "A1", "P1") + ", confirm=" + last(view.getConfirms()));
        // Answers Yes under the callback id ValidateQueryParam; the query count then shows whether
        // the search ran.
        view.confirmCallBack("ValidateQueryParam", MessageBoxResult.Yes);
        System.out.println("after confirm: queries=" + list.getQueries().size());

        // Builds a one-column row type by hand so that row 0 has a traceid to click as a
        // hyperlink.
        DynamicObjectType rowType = new DynamicObjectType("olaplog");
        rowType.registerProperty(new DynamicSimpleProperty("traceid", String.class));
        DynamicObject row = new DynamicObject(rowType);
        row.set("traceid", "T-0001");
        list.getReportModel().getRows().add(row);
        list.hyperLinkClick("traceid", 0);
        // The trace link shows a form; its id, caption and custom parameters are printed.
        FormShowParameter msg = last(view.getShownForms());
        System.out.println("trace link: form=" + msg.getFormId() + ", caption=" + msg.getCaption() + ", params=" + msg.getCustomParams());
    }

    /** Members chosen per dimension row, then a search; true when the query ran. */
    public static boolean search(FormView view, String... members) {
        ReportList list = view.getControl("reportlistap");
        // Counts the queries before setting the values, so the method returns true only when this
        // search added a query.
        int before = list.getQueries().size();
        for (int i = 0; i < members.length; i++) {
            // Sets the "members" value on entry row i; any row beyond the given values keeps its
            // earlier value.
            view.getModel().setValue("members", members[i], i);
        }
        ((ReportFilter) view.getControl("reportfilterap")).search();
        return list.getQueries().size() > before;
    }

    private static void clearCache(DynamicObject model) {
        // The switch value is saved before the form opens so that the isdebug_ checkboxes load
        // from it.
        save("epbs_paramsetting", "modelid", 0L, "number", "debugswitcher", "value", "5");
        FormView view = new FormView(param("epbs_clearcache", "epbs"), new EpbsClearCacheFormPlugin());
        System.out.println("licence: opened=" + view.preOpen() + ", message=" + view.getCancelMessage());
        view.load();
        // The seven switches are read as isdebug_1, isdebug_2 and so on up to isdebug_64.
        System.out.println("debug switches shown: " + Arrays.stream(new int[]{1, 2, 4, 8, 16, 32, 64})
                .mapToObj(b -> b + "=" + view.getModel().getValue("isdebug_" + b)).collect(Collectors.joining(", ")));
        view.getModel().setValue("isdebug_1", false);
        view.getModel().setValue("isdebug_2", true);
        view.getModel().setValue("isshareruleserial", true);
        view.click("debug_btnsave");
        // Only paramsetting rows whose numbers start with "is" or "debug" are printed, which
        // leaves out the OLAP maximum.
        System.out.println("saved: " + DataStore.rows("epbs_paramsetting").stream().filter(r -> r.getString("number").startsWith("is")
                || r.getString("number").startsWith("debug")).map(r -> r.getString("number") + "=" + r.getString("value"))
                .collect(Collectors.toList()) + ", note=" + last(view.getNotifications()));
        view.getModel().setValue("appnum", "epbs");
        view.getModel().setValue("cachetype", "model");
        view.getModel().setValue("cachekey", "M1");
        view.click("query");
        System.out.println("query: " + view.getModel().getValue("cachevalue"));
        // A dimension saved after the first query shows whether the cached value is stale until
        // cleared.
        save("epbs_dimension", "number", "Version", "name", "Version", "model", model);
        view.click("query");
        System.out.println("query after a new dimension: " + view.getModel().getValue("cachevalue"));
        view.click("clear");
        view.click("query");
        System.out.println("clear (" + last(view.getNotifications()) + "), query: " + view.getModel().getValue("cachevalue"));
        // MX was never saved as a model, so the clear prints what the form reports for an unknown
        // key.
        view.getModel().setValue("cachekey", "MX");
        view.click("clear");
        System.out.println("clear an unknown model: " + last(view.getNotifications()));
    }

    private static void propertyPicker() {
        // A bare plugin acts as the caller; its parent view collects the forms that openF7 shows.
        AbstractFormPlugin caller = new AbstractFormPlugin();
        FormView parent = new FormView(param("epbs_paramsetting", "epbs"), caller);
        // lockValues names number, so that row is expected to stay checked and locked in the
        // picker.
        Map<String, Object> lock = Collections.singletonMap("lockValues", Collections.singletonList("number"));
        ManageRefPropsPlugin.openF7(caller, "选择字段", "epbs_paramsetting", Collections.singletonList("number"), "refprops", true, lock);
        // The first shown form is the picker over epbs_paramsetting, opened with the picker
        // plugin.
        FormView picker = new FormView(parent.getShownForms().get(0), new ManageRefPropsPlugin());
        picker.load();
        TreeView tree = picker.getControl("fieldtree");
        TreeNode root = tree.getNodes().get(0);
        System.out.println("entity tree: " + root.getId() + " -> " + root.getChildren().stream()
                .map(n -> n.getId() + (n.isDisabled() ? "(locked)" : "")).collect(Collectors.toList()) + ", checked=" + tree.getTreeState().getCheckedNodeIds());
        // Checks value and name and then unchecks value, so the grid should keep the locked number
        // plus name.
        tree.treeNodeCheck("value", true);
        tree.treeNodeCheck("name", true);
        tree.treeNodeCheck("value", false);
        System.out.println("after check value, name, uncheck value: grid=" + grid(picker));
        EntryGrid entry = picker.getControl("ftargetprops");
        // Row 0 is the locked number row; removing it shows whether locks hold in the grid too.
        entry.selectRows(0);
        picker.click("btnremove");
        System.out.println("remove locked row: grid=" + grid(picker));
        entry.selectRows(1);
        picker.click("btnremove");
        // Checked ids are printed after the removal to show whether the tree follows the grid.
        System.out.println("remove row 1: grid=" + grid(picker) + ", checked=" + tree.getTreeState().getCheckedNodeIds());
        picker.click("btnok");
        System.out.println("returned: " + picker.getReturnData() + ", closed=" + picker.isClosed());
        ManageRefPropsPlugin.openF7(caller, "选择字段", "example_order", Collections.singletonList("number"), "refprops", true, lock);
        picker = new FormView(last(parent.getShownForms()), new ManageRefPropsPlugin());
        picker.load();
        // The second picker is over example_order; the lines entry node is looked up by id,
        // searching to depth 16.
        TreeNode lines = ((TreeView) picker.getControl("fieldtree")).getNodes().get(0).getTreeNode("lines", 16);
        System.out.println("entry tree without the field that has no column: " + lines.getId() + " -> " + lines.getChildren().stream()
                .map(TreeNode::getId).collect(Collectors.toList()));

        // LinkedHashMap keeps the columns in insertion order: fid, fnumber, famount.
        Map<String, String> fieldMap = new LinkedHashMap<>();
        fieldMap.put("fid", "ID");
        fieldMap.put("fnumber", "编码");
        fieldMap.put("famount", "金额");
        ManageRefPropsPlugin.openEpdmDataModel(caller, "选择字段", "t_epbs_data", fieldMap, Collections.emptyList(), "tablefields", false);
        FormShowParameter tableParam = parent.getShownForms().get(1);
        // OnlySelectLeaf is set on the parameter before load so the picker reads it when it opens.
        tableParam.setCustomParam("OnlySelectLeaf", "true");
        picker = new FormView(tableParam, new ManageRefPropsPlugin());
        picker.load();
        tree = picker.getControl("fieldtree");
        // famount is clicked first and then the table node itself; with leaf-only picking, the
        // grid shows what each click added.
        tree.treeNodeClick("t_epbs_data", "famount");
        tree.treeNodeClick("", "t_epbs_data");
        System.out.println("table tree, click famount then the table (leaf only): grid=" + grid(picker));
        picker.click("btnok");
        System.out.println("returned: " + picker.getReturnData());
    }

    private static List<String> grid(FormView view) {
        // Shows each target row as ftname/ftdisplayname.
        return view.getModel().getEntryEntity("ftargetprops").stream()
                .map(r -> r.getString("ftname") + "/" + r.getString("ftdisplayname")).collect(Collectors.toList());
    }

    private static String apps(ListView list) {
        // Shows each list row as its app name and operation name, joined with commas.
        return list.getBillList().getRows().stream().map(r -> r.get("bizapp.name") + "/" + r.get("opname")).collect(Collectors.joining(", "));
    }
}
