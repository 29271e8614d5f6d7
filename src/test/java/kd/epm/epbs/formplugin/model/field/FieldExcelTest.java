/*
 * Tests the field management list's Excel template, its import through the dialog or a job, and
 * its export. Generated workbooks are read back with Apache POI. setUp logs in user u1, seeds
 * model M1 with a permission row, one dimension with views V1 (the default) and V2, and enum E1,
 * then loads M1's field list. template downloads a blank workbook from a fresh import dialog,
 * importRows fills that template and submits it, and read turns the first sheet into string rows.
 * Rows 0 to 3 of each sheet are headings (row 2 holds the column titles), and data starts at row
 * 4.
 */
package kd.epm.epbs.formplugin.model.field;

import static kd.epm.epbs.example.FieldExcelExample.fill;
import static kd.epm.epbs.example.FieldExcelExample.importDialog;
import static kd.epm.epbs.example.Host.last;
import static kd.epm.epbs.example.Host.login;
import static kd.epm.epbs.example.Host.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DataStore;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import kd.epm.epbs.example.FieldExcelExample;

class FieldExcelTest {
    /**
     * Model M1, whose key the list, log and saved fields are checked against.
     */
    private DynamicObject model;
    private ListView list;

    @BeforeEach
    void setUp() {
        DataStore.reset();
        long user = login("number", "u1");
        save("bos_app", "number", "epbs");
        model = save("epbs_model", "number", "M1", "srcappnum", "epbs");
        // Grants u1 a function permission on M1; the item code is used as given.
        save("epbs_userfuncperm", "user", user, "permitem", "47150e89000000ac", "model", model.getLong("id"));
        DynamicObject dim = save("epbs_dimension", "number", "Entity", "model", model);
        // V1 is the default view, which a dimension row with an empty view cell receives.
        save("epbs_struct_view", "number", "V1", "model", model, "dimension", dim, "isdefault", true);
        save("epbs_struct_view", "number", "V2", "model", model, "dimension", dim);
        save("epbs_enum", "number", "E1", "model", model);
        list = FieldExcelExample.list(model.getLong("id"));
        list.load();
    }

    private static String download(FormView view) {
        // The URL from the newest download action the view issued.
        return (String) last(view.getClientActions().get("download"));
    }

    private String template() {
        FormView dialog = importDialog(list);
        dialog.click("btndownload");
        return download(dialog);
    }

    /**
     * Column indexes stay aligned because missing cells become "" up to each row's last cell, so
     * rows can differ in length.
     */
    private static List<List<String>> read(String url) throws Exception {
        DataFormatter format = new DataFormatter();
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(url))) {
            List<List<String>> rows = new ArrayList<>();
            for (Row row : book.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                for (int c = 0; c < row.getLastCellNum(); c++) {
                    cells.add(row.getCell(c) == null ? "" : format.formatCellValue(row.getCell(c)));
                }
                rows.add(cells);
            }
            return rows;
        }
    }

    private FormView importRows(String[][] rows) throws Exception {
        // Each import starts from a fresh template and a fresh dialog, so no state from an earlier
        // import carries over.
        String url = fill(template(), "in.xlsx", rows);
        FormView dialog = importDialog(list);
        dialog.upload("attachmentpanelap", url);
        dialog.click("btnok");
        return dialog;
    }

    /**
     * Columns follow the template headings: code, name, description, type, dimension, view,
     * dynamic calc, required, metric, metric dynamic calc, enum, field size. F_Org2 repeats V2,
     * F_Sex is required with enum E1, and F_Memo is dynamic with size 500.
     */
    private static final String[][] GOOD = {
            {"F_Org", "组织", "", "维度(DIMENSION)", "Entity"},
            {"F_Org2", "组织二", "", "维度(DIMENSION)", "Entity", "V2,V2"},
            {"F_Sex", "性别", "", "枚举(ENUMTP)", "", "", "", "是(1)", "", "", "E1"},
            {"F_Memo", "备注", "说明", "文本型(STRING)", "", "", "是(1)", "", "", "", "", "500"},
            {"F_Qty", "数量", "", "整数型(INTEGER)"}};

    @Test
    void templateHasHeadersAndDropdowns() throws Exception {
        String url = template();
        assertEquals(Arrays.asList("*编码", "*名称", "说明", "*数据类型", "维度.编码", "视图.编码", "动态计算", "必录", "度量",
                "度量动态计算", "枚举", "字段长度"), read(url).get(2));
        Map<Integer, List<String>> lists = new HashMap<>();
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(url))) {
            Sheet sheet = book.getSheetAt(0);
            // Maps each validation's first column to its list values; dropdowns are expected only
            // on type (3) and the four yes/no columns (6 to 9).
            for (XSSFDataValidation v : book.getSheetAt(0).getDataValidations()) {
                lists.put(v.getRegions().getCellRangeAddress(0).getFirstColumn(), Arrays.asList(v.getValidationConstraint().getExplicitListValues()));
            }
            // Row 1 of the template is hidden.
            assertTrue(sheet.getRow(1).getZeroHeight());
        }
        assertEquals(Arrays.asList("维度(DIMENSION)", "枚举(ENUMTP)", "文本型(STRING)", "整数型(INTEGER)", "数值型(DECIMAL)", "日期型(DATE)"), lists.get(3));
        assertEquals(new HashSet<>(Arrays.asList(3, 6, 7, 8, 9)), lists.keySet());
        assertEquals(Arrays.asList("是(1)", "否(0)"), lists.get(6));
    }

    @Test
    void importSavesFieldsThenNotesParentAndLogs() throws Exception {
        FormView dialog = importRows(GOOD);
        Map<String, DynamicObject> saved = DataStore.rows("emr_fieldmanage").stream().collect(Collectors.toMap(f -> f.getString("number"), f -> f));
        assertEquals(5, saved.size());
        // F_Org left its view empty and received default V1, and F_Org2's repeated V2 is stored
        // once.
        assertEquals("V1", saved.get("F_Org").getDynamicObjectCollection("dimviews").get(0).getDynamicObject("fbasedataid").getString("number"));
        assertEquals(1, saved.get("F_Org2").getDynamicObjectCollection("dimviews").size());
        assertEquals("E1", saved.get("F_Sex").getDynamicObject("enum").getString("number"));
        assertTrue(saved.get("F_Sex").getBoolean("ismustinput"));
        assertEquals(500, saved.get("F_Memo").getInt("fieldsize"));
        assertTrue(saved.get("F_Memo").getBoolean("isdynamiccalc"));
        // The test expects this flag set for F_Qty although its row leaves that cell empty.
        assertTrue(saved.get("F_Qty").getBoolean("ismetricdynamiccalc"));
        // On success the list gets the notice, the dialog closes, and one "导入" log tied to M1 is
        // written.
        assertEquals(Collections.singletonList("导入成功。"), list.getNotifications());
        assertTrue(dialog.isClosed());
        DynamicObject log = DataStore.rows("bos_log_operation").get(0);
        assertEquals("导入", log.getString("opname"));
        assertEquals(model.getLong("id"), log.getLong("model"));
        importRows(IntStream.rangeClosed(0, 10000).mapToObj(i -> new String[]{"N" + i, "n", "", "文本型(STRING)"}).toArray(String[][]::new));
        assertEquals(5 + 10000, DataStore.rows("emr_fieldmanage").size());
        // A second model with its own E1; importing under it must resolve E1 to that model's enum,
        // not M1's.
        DynamicObject other = save("epbs_model", "number", "MG", "srcappnum", "epbs");
        long otherEnum = save("epbs_enum", "number", "E1", "model", other).getLong("id");
        list = FieldExcelExample.list(other.getLong("id"));
        list.load();
        importRows(new String[][]{{"F_G", "性别", "", "枚举(ENUMTP)", "", "", "", "", "", "", "E1"}});
        assertEquals(otherEnum, last(DataStore.rows("emr_fieldmanage")).getLong("enum_id"));
    }

    @Test
    void badRowsAreListedInTheErrorFileAndNothingIsSaved() throws Exception {
        save("emr_fieldmanage", "number", "F_Old", "name", "旧", "model", model, "datatype", "STRING");
        // Each row after the first breaks one rule, in the order of the expected messages:
        // duplicate code, existing code, empty code, space, 26-character code, leading digit, no
        // name, 101-character name, no dimension, no enum, unknown enum, size 1.5, size 2001.
        String[][] rows = {
                {"F_A", "甲", "", "文本型(STRING)"},
                {"F_A", "甲", "", "文本型(STRING)"},
                {"F_Old", "旧", "", "文本型(STRING)"},
                {"", "空编码"},
                {"F B", "空格"},
                {"F_123456789012345678901234", "长"},
                {"1F", "数字开头"},
                {"F_N"},
                {"F_L", String.join("", Collections.nCopies(101, "长"))},
                {"F_Dim", "无维度"},
                {"F_En", "无枚举", "", "枚举(ENUMTP)"},
                {"F_E9", "未知枚举", "", "枚举(ENUMTP)", "", "", "", "", "", "", "E9"},
                {"F_S1", "小数长度", "", "文本型(STRING)", "", "", "", "", "", "", "", "1.5"},
                {"F_S2", "超长", "", "文本型(STRING)", "", "", "", "", "", "", "", "2001"}};
        FormView dialog = importRows(rows);
        assertEquals(Collections.singletonList("导入数据存在错误，请查看详情。"), dialog.getNotifications());
        // Only the pre-existing F_Old remains, so one bad row blocks the whole import.
        assertEquals(1, DataStore.rows("emr_fieldmanage").size());
        // Skips the four heading rows; column 0 of the error file holds each row's message, blank
        // for the valid first F_A.
        List<String> errors = read(download(dialog)).stream().skip(4).map(r -> r.get(0)).collect(Collectors.toList());
        assertEquals(Arrays.asList("", "导入数据中存在重复编码“F_A”，请修改后重试。", "字段编码已存在不允许新增。", "编码为空，或不是文本内容。",
                "请重新输入编码，避免使用换行符或空格。", "编码过长，最大可输入25个字符。", "编码只能由字母、数字和下划线组成，且以字母开头。",
                "名称为空，或不是文本内容。", "名称过长。", "维度编码为空，或不是文本内容。", "枚举为空，或不是文本内容。",
                "枚举编码“E9”找不到对应的枚举。", "字段长度必须为整数类型", "字段长度的值范围：1,2000。"), errors);
        // The error file shifts the row data one column right, so the second row's code F_A sits
        // in column 1.
        assertEquals("F_A", read(download(dialog)).get(5).get(1));
    }

    @Test
    void importWithoutFileShowsTip() {
        // Both clicking OK with no file and clicking it after the upload is removed give the same
        // upload tip.
        FormView dialog = importDialog(list);
        dialog.click("btnok");
        dialog.upload("attachmentpanelap", "in.xlsx");
        dialog.remove("attachmentpanelap", "in.xlsx");
        dialog.click("btnok");
        assertEquals(Collections.nCopies(2, "请上传导入文件。"), dialog.getNotifications());
        assertTrue(DataStore.rows("emr_fieldmanage").isEmpty());
    }

    @Test
    void exportWritesTheModelsFieldsOrRefusesWhenNone() throws Exception {
        // With no fields, export reports an error and issues no download.
        list.itemClick("toolbarap", "bar_export");
        assertEquals(Collections.singletonList("没有符合条件的数据导出。"), list.getErrors());
        assertNull(list.getClientActions().get("download"));
        importRows(GOOD);
        list.itemClick("toolbarap", "bar_export");
        List<List<String>> rows = read(download(list));
        // F_Org exports its default view V1, each flag as 否(0), no enum and size "0".
        assertEquals(Arrays.asList("F_Org", "组织", "", "维度(DIMENSION)", "Entity", "V1", "否(0)", "否(0)", "否(0)", "否(0)", "", "0"), rows.get(4));
        assertEquals("V2", rows.get(5).get(5));
        assertEquals(Arrays.asList("E1", "是(1)"), Arrays.asList(rows.get(6).get(10), rows.get(6).get(7)));
        assertEquals("是(1)", rows.get(8).get(9));
        // Four heading rows plus the five fields.
        assertEquals(9, rows.size());
    }

    /**
     * Job task run by the job test: it reads the uploaded workbooks, runs the import handler on
     * them, and feeds back each workbook's ValidResult keyed by its index as serialized custom
     * data.
     */
    public static class ImportTask extends AbstractTask {
        @Override
        public void execute(RequestContext requestContext, Map<String, Object> params) {
            FieldManageExcelImportHandler handler = new FieldManageExcelImportHandler(new FieldManageImportContext((Long) params.get("modelId")));
            List<WorkBookData> books = handler.getContext().readExcelData((List<String>) params.get("excelUrlList"));
            handler.execute(books);
            Map<Integer, ValidResult<String>> results = new HashMap<>();
            for (int i = 0; i < books.size(); i++) {
                results.put(i, books.get(i).getValidResult());
            }
            feedbackCustomdata(Collections.singletonMap("validResultMap", ObjectSerialUtil.toByteSerialized(results)));
        }
    }

    @Test
    void jobImportReportsRowErrorsInItsCloseCallBack() throws Exception {
        String url = fill(template(), "in.xlsx", new String[][]{{"F_A", "甲", "", "文本型(STRING)"}, {"F_B", "", "", "文本型(STRING)"}});
        list.itemClick("toolbarap", "bar_import");
        // Forces the job path and points the job at ImportTask, passing the dialog's model key.
        FormView dialog = new FormView(last(list.getShownForms()), new FieldManageImportPlugin() {
            @Override
            protected boolean isImportBySync() {
                return true;
            }

            @Override
            protected RealTimeJobBuilder getRealTimeJobBuilder() {
                return new RealTimeJobBuilder().setTaskClassName(ImportTask.class.getName()).addCustomParams("modelId", getModelId());
            }
        });
        dialog.load();
        dialog.upload("attachmentpanelap", url);
        dialog.click("btnok");
        // The job form opens, the row errors come back through the close callback, the second data
        // row's error reports the empty name, and no syncDoImport entry is left in the page cache.
        assertEquals("bos_jobform", dialog.getShownForms().get(0).getFormId());
        assertEquals(Collections.singletonList("导入数据存在错误，请查看详情。"), dialog.getNotifications());
        assertEquals("名称为空，或不是文本内容。", read(download(dialog)).get(5).get(0));
        assertNull(dialog.getPageCache().get("syncDoImport"));
    }
}
