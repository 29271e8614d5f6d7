/*
 * Drives the group form plug-in and the entry F7 plug-in through a scripted run and prints what
 * each step leaves behind. main first seeds rows: a user, an app, two models, an admin row for the
 * first model, a root group and a function-permission mapping for btn_export. It then opens the
 * group form twice, first bare to read the licence result and then loaded with a parent id.
 * btn_export is clicked before and after a user permission row is saved, so the two prints can be
 * compared. The later steps read back the log row written by writeLog and the workbook written by
 * exportData, and the last block drives the entry F7 form with three in-memory rows.
 */
package kd.epm.epbs.example;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.formplugin.EpbsEntryEntityF7FormPlugin;
import kd.epm.epbs.formplugin.EpbsGroupFormPlugin;

/**
 * The base plug-in layer on the group form, and the entry F7 form.
 */
public class BaseLayerExample extends Host {

    public static void main(String[] args) throws Exception {
        long user = login("number", "u1", "name", "张三");
        save("bos_app", "number", "epbs", "name", "基础服务");
        DynamicObject m1 = save("epbs_model", "number", "M1", "name", "模型一", "srcappnum", "epbs");
        save("epbs_model", "number", "M2", "name", "模型二");
        save("epbs_model_admin", "model", m1.getLong("id"), "usertype", "user", "user", user, "admintype", "1");
        DynamicObject root = save("epbs_group", "number", "G1", "name", "总部", "model", m1);
        save("epbs_funcpermitem", "formid", "epbs_group", "btnkey", "btn_export", "permitem", "export");

        // Only preOpen is called on this view, with no custom params, so the printed cancel
        // message is what the licence check gives before any load.
        FormView group = new FormView(param("epbs_group", "epbs"), new EpbsGroupFormPlugin());
        System.out.println("licence: opened=" + group.preOpen() + ", message=" + group.getCancelMessage());

        FormShowParameter p = param("epbs_group", "epbs");
        // The root group's id goes in as "parent", and the next print checks it against that
        // group's number, G1.
        p.setCustomParam("parent", root.getLong("id"));
        // The subclass adds the btn_export click listener that the clicks below depend on.
        EpbsGroupFormPlugin plugin = exportButtonPlugin();
        group = new FormView(p, plugin);
        group.load();
        System.out.println("new group: parent=" + ((DynamicObject) group.getModel().getValue("parent")).getString("number")
                + ", changed=" + group.getModel().getDataChanged());

        // The model is set before the clicks because the permission row saved below is keyed by
        // this same model id.
        group.getModel().setValue("model", m1);
        // This click comes before the epbs_userfuncperm row exists, so done and errors show the
        // outcome without the export item.
        System.out.println("click without the item: done=" + group.click("btn_export") + ", errors=" + group.getErrors());
        save("epbs_userfuncperm", "user", user, "permitem", "export", "model", m1.getLong("id"));
        System.out.println("click with the item: done=" + group.click("btn_export"));

        System.out.println("model F7: filters=" + group.f7Select("model", 0).getListFilterParameter().getQFilters());

        // The log is read at index 0, so this relies on writeLog being the first to write to
        // bos_log_operation in this run.
        plugin.writeLog(OperationTypeEnum.SAVE, OperationMsgUtil.getSucStatus());
        DynamicObject log = DataStore.rows("bos_log_operation").get(0);
        System.out.println("log: app=" + log.getDynamicObject("bizapp").getString("number") + ", entity=" + log.getString("bizobj")
                + ", op=" + log.getString("opname") + ", desc=" + log.getString("opdescription") + ", model=" + log.getLong("model"));

        plugin.exportData("epbs_group", new QFilter("model", "=", m1.getLong("id")).toArray(), "分组", null, "epbs_group", "export");
        // The first "download" client action is taken as a local file path, and the workbook is
        // opened from it; each cell of the first sheet is then read as a string.
        String url = (String) group.getClientActions().get("download").get(0);
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(url))) {
            for (Row row : book.getSheetAt(0)) {
                StringBuilder line = new StringBuilder();
                row.forEach(cell -> line.append(cell.getStringCellValue()).append(" | "));
                System.out.println("export: " + line);
            }
        }

        FormShowParameter f7 = param("epbs_entryentity_f7", "epbs");
        f7.setCustomParam("isMultiSelect", true);
        // Rows A, B and C form the F7 data list; rows 0 and 2, which are A and C, are selected
        // before btnok is clicked.
        List<Map<String, Object>> dataList = Arrays.asList(row("A", "甲"), row("B", "乙"), row("C", "丙"));
        f7.setCustomParam("dataList", dataList);
        FormView f7View = new FormView(f7, new EpbsEntryEntityF7FormPlugin());
        f7View.load();
        ((EntryGrid) f7View.getControl("entryentity")).selectRows(0, 2);
        f7View.click("btnok");
        System.out.println("entry F7: rows=" + f7View.getModel().getEntryEntity("entryentity").size()
                + ", returned=" + f7View.getReturnData() + ", closed=" + f7View.isClosed());
    }

    /** The group form's plug-in as an app that listens to its export button declares it. */
    public static EpbsGroupFormPlugin exportButtonPlugin() {
        // super.registerListener runs first so the base plug-in keeps its own listeners, and
        // btn_export is added after them.
        return new EpbsGroupFormPlugin() {
            @Override
            public void registerListener(EventObject e) {
                super.registerListener(e);
                this.addClickListeners("btn_export");
            }
        };
    }

    /**
     * Builds one F7 data row that holds only the number and name keys.
     */
    private static Map<String, Object> row(String number, String name) {
        Map<String, Object> row = new HashMap<>(4);
        row.put("number", number);
        row.put("name", name);
        return row;
    }
}
