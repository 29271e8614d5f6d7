/*
 * Runs the field import dialog and the field export against the local store, start to finish. It
 * seeds an app, two models, an admin and a permission row, a dimension with two views and an enum.
 * It then opens the field list for M1, downloads the import template and prints its third row and
 * its dropdown lists. Next it fills copies of the template with good rows and with bad rows and
 * uploads each one. Results are read back from DataStore and from the "download" client actions
 * the views record. Each scenario opens a fresh dialog through importDialog, and the export runs
 * for M1 and for M2, which has no fields.
 */
package kd.epm.epbs.example;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileService;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.DataStore;
import kd.epm.epbs.formplugin.model.field.FieldManageListPlugin;

/**
 * Field import template, import of good and bad rows, import without a file, export of a model's fields.
 */
public class FieldExcelExample extends Host {
    /**
     * Shared by line() so that every cell, whatever its type, is printed as the text it would
     * display.
     */
    private static final DataFormatter FORMAT = new DataFormatter();

    public static void main(String[] args) throws Exception {
        // login saves a bos_user and sets it as the current user of the request context; its id is
        // reused for the admin and permission rows.
        long user = login("number", "u1", "name", "张三");
        save("bos_app", "number", "epbs", "name", "基础服务");
        DynamicObject m1 = save("epbs_model", "number", "M1", "name", "模型一", "srcappnum", "epbs");
        DynamicObject m2 = save("epbs_model", "number", "M2", "name", "模型二", "srcappnum", "epbs");
        // Only M1 gets an admin row; M2 is used at the end as a model with nothing under it.
        save("epbs_model_admin", "model", m1.getLong("id"), "usertype", "user", "user", user);
        // Grants this user the function permission item given by the id string, stored as it
        // stands.
        save("epbs_userfuncperm", "user", user, "permitem", "47150e89000000ac", "model", 0L);
        DynamicObject dim = save("epbs_dimension", "number", "Entity", "name", "组织", "model", m1);
        // V1 is the default view and V2 is not; both hang off Entity, so the good sheet can name
        // "V1,V2" for one field.
        save("epbs_struct_view", "number", "V1", "name", "默认视图", "model", m1, "dimension", dim, "isdefault", true);
        save("epbs_struct_view", "number", "V2", "name", "管理视图", "model", m1, "dimension", dim);
        save("epbs_enum", "number", "E1", "name", "性别", "model", m1);

        ListView list = list(m1.getLong("id"));
        // preOpen runs before load, and the line prints whether opening went ahead and any cancel
        // message.
        System.out.println("licence: opened=" + list.preOpen() + ", message=" + list.getCancelMessage());
        list.load();

        FormView dialog = importDialog(list);
        // The template arrives as the first argument of a "download" client action, which is read
        // back as a file path.
        dialog.click("btndownload");
        String template = (String) dialog.getClientActions().get("download").get(0);
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(template))) {
            Sheet sheet = book.getSheetAt(0);
            System.out.println("template " + sheet.getSheetName() + ": " + line(sheet.getRow(2)));
            // Each data validation on the first sheet is printed as its first region's first
            // column and its explicit list values.
            for (XSSFDataValidation v : book.getSheetAt(0).getDataValidations()) {
                System.out.println("dropdown column " + v.getRegions().getCellRangeAddress(0).getFirstColumn() + ": "
                        + String.join(", ", v.getValidationConstraint().getExplicitListValues()));
            }
        }

        // Cells are positional, following the template's columns, and short rows leave trailing
        // columns empty. F_Org fills the dimension and views columns (4 and 5), F_Sex skips to the
        // enum at column 10, and F_Memo to a size at column 11.
        String good = fill(template, "good.xlsx", new String[][]{
                {"F_Org", "组织字段", "", "维度(DIMENSION)", "Entity", "V1,V2"},
                {"F_Sex", "性别字段", "", "枚举(ENUMTP)", "", "", "", "是(1)", "", "", "E1"},
                {"F_Memo", "备注", "说明文字", "文本型(STRING)", "", "", "", "", "", "", "", "500"}});
        dialog.upload("attachmentpanelap", good);
        dialog.click("btnok");
        // The store held no fields before this import, so every row printed here came from the
        // uploaded sheet.
        for (DynamicObject f : DataStore.rows("emr_fieldmanage")) {
            System.out.println("saved: " + f.getString("number") + " " + f.getString("name") + " " + f.getString("datatype")
                    + " dim=" + (f.getDynamicObject("dimension") == null ? "" : f.getDynamicObject("dimension").getString("number"))
                    + " views=" + f.getDynamicObjectCollection("dimviews").size()
                    + " enum=" + (f.getDynamicObject("enum") == null ? "" : f.getDynamicObject("enum").getString("number"))
                    + " size=" + f.getInt("fieldsize") + " mustinput=" + f.getBoolean("ismustinput"));
        }
        // Row 0 of the operation log is printed as the entry written for this import.
        DynamicObject log = DataStore.rows("bos_log_operation").get(0);
        System.out.println("list notes=" + list.getNotifications() + ", dialog closed=" + dialog.isClosed()
                + ", log=" + log.getString("opname") + "/" + log.getString("opdescription") + "/" + log.getString("bizobj"));

        dialog = importDialog(list);
        // The rows pair a field with one suspect value each: a number repeated within the file
        // (F_A), a number already saved (F_Org), an empty name, enum E9 that was never saved, a
        // size of 2001, and a number containing a space.
        dialog.upload("attachmentpanelap", fill(template, "bad.xlsx", new String[][]{
                {"F_A", "甲", "", "文本型(STRING)"},
                {"F_A", "甲二", "", "文本型(STRING)"},
                {"F_Org", "已有", "", "文本型(STRING)"},
                {"F_C", "", "", "文本型(STRING)"},
                {"F_D", "丁", "", "枚举(ENUMTP)", "", "", "", "", "", "", "E9"},
                {"F_E", "戊", "", "文本型(STRING)", "", "", "", "", "", "", "", "2001"},
                {"F G", "己", "", "文本型(STRING)"}}));
        dialog.click("btnok");
        // The field count shows whether any of the bad rows reached the store.
        System.out.println("bad rows: notes=" + dialog.getNotifications() + ", fields in store=" + DataStore.rows("emr_fieldmanage").size());
        // After a failed import the dialog offers another download; its data rows are read from
        // index 4, where fill() writes them.
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream((String) dialog.getClientActions().get("download").get(0)))) {
            Sheet sheet = book.getSheetAt(0);
            for (int r = 4; r <= sheet.getLastRowNum(); r++) {
                // r + 1 turns POI's zero-based index into the row number a spreadsheet shows.
                System.out.println("error file row " + (r + 1) + ": " + line(sheet.getRow(r)));
            }
        }

        dialog = importDialog(list);
        dialog.click("btnok");
        System.out.println("without a file: notes=" + dialog.getNotifications());
        // Uploading and then removing the same file leaves the panel empty, so the second OK
        // should behave like the one with no file.
        dialog.upload("attachmentpanelap", good);
        dialog.remove("attachmentpanelap", good);
        dialog.click("btnok");
        System.out.println("file uploaded then removed: notes=" + dialog.getNotifications());

        list.itemClick("toolbarap", "bar_export");
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream((String) list.getClientActions().get("download").get(0)))) {
            Sheet sheet = book.getSheetAt(0);
            // Export rows are read from index 2, the same row the template header was printed
            // from.
            for (int r = 2; r <= sheet.getLastRowNum(); r++) {
                System.out.println("export row " + (r + 1) + ": " + line(sheet.getRow(r)));
            }
        }
        ListView empty = list(m2.getLong("id"));
        empty.load();
        empty.itemClick("toolbarap", "bar_export");
        // M2 has no fields, so this prints the list's errors and whatever download action, if any,
        // was recorded.
        System.out.println("model without fields: " + empty.getErrors() + ", download=" + empty.getClientActions().get("download"));
    }

    public static ListView list(long modelId) {
        ListShowParameter p = listParam("bos_list", "emr_fieldmanage", "epbs");
        p.setCustomParam("modelId", modelId);
        return new ListView(p, new FieldManageListPlugin());
    }

    /**
     * bar_import shows the dialog's parameter, and the last shown form is taken as the newest one.
     */
    public static FormView importDialog(ListView list) {
        list.itemClick("toolbarap", "bar_import");
        FormView dialog = FormView.open(last(list.getShownForms()));
        dialog.load();
        return dialog;
    }

    /**
     * Reopens the template from disk for each call, writes the rows from sheet index 4 (row 5)
     * down as string cells, serialises the workbook to bytes and uploads it under name. The
     * template file itself is never written. The returned upload path is what dialog.upload is
     * given.
     */
    public static String fill(String template, String name, String[][] rows) throws IOException {
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(template)); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.getSheetAt(0);
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(4 + r);
                for (int c = 0; c < rows[r].length; c++) {
                    // Every value is written as a string, including sizes such as "500".
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            book.write(out);
            return FileService.upload(name, out.toByteArray());
        }
    }

    public static String line(Row row) {
        StringBuilder text = new StringBuilder();
        // The row iterator visits only cells that exist, so an empty string still prints as a
        // slot. For example, {"F_A","甲","","文本型(STRING)"} gives "F_A | 甲 |  | 文本型(STRING) | ".
        row.forEach(cell -> text.append(FORMAT.formatCellValue(cell)).append(" | "));
        return text.toString();
    }
}
