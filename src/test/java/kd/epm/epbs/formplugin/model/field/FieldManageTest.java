/*
 * Tests the field-management list and field form plug-ins against an in-memory store that setUp
 * clears and reseeds before every test. Each test opens a list through list() or a field form
 * through openField, drives it with model value changes, toolbar clicks, F7 selections, close
 * callbacks and operations, then checks rows, notifications and the persisted records. stored()
 * reads a saved field back from DataStore, and lookUp() replays a form's F7 filters as a query, so
 * assertions check stored results rather than only what the form shows.
 */
package kd.epm.epbs.formplugin.model.field;

import static kd.epm.epbs.example.FieldManageExample.entity;
import static kd.epm.epbs.example.FieldManageExample.entityView2;
import static kd.epm.epbs.example.FieldManageExample.fCustomer;
import static kd.epm.epbs.example.FieldManageExample.fEntity;
import static kd.epm.epbs.example.FieldManageExample.fMemo;
import static kd.epm.epbs.example.FieldManageExample.model;
import static kd.epm.epbs.example.FieldManageExample.openField;
import static kd.epm.epbs.example.FieldManageExample.openList;
import static kd.epm.epbs.example.Host.column;
import static kd.epm.epbs.example.Host.param;
import static kd.epm.epbs.example.Host.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.example.FieldManageExample;

class FieldManageTest {

    /**
     * reset must run before seed so rows saved by an earlier test are gone and every test starts
     * from the same seeded example data.
     */
    @BeforeEach
    void setUp() {
        DataStore.reset();
        FieldManageExample.seed();
    }

    /**
     * load is what fills the bill list rows, so callers can assert on columns straight away.
     */
    private static ListView list(String formId) {
        ListView list = openList(formId);
        list.load();
        return list;
    }

    /**
     * Opens the F7 of field key at row 0, takes the QFilters the form put on that lookup list, and
     * runs them on entity, returning the numbers the lookup would offer. For example, enum gives
     * only E01.
     */
    private static List<String> lookUp(FormView view, String key, String entity) {
        QFilter[] filters = view.f7Select(key, 0).getListFilterParameter().getQFilters().toArray(new QFilter[0]);
        return QueryServiceHelper.query(entity, "number", filters).stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    /**
     * Reads straight from the store, so it shows what a save persisted, not what the form model
     * still holds.
     */
    private static String stored(long id, String key) {
        return DataStore.find("emr_fieldmanage", id).getString(key);
    }

    @Test
    void modelScopedListFollowsTheModelAndPassesItToTheBill() {
        ListView list = list("bos_list");
        // The inner save runs first and creates model M02, whose id becomes the model of the new
        // field OTHER.
        save("emr_fieldmanage", "number", "OTHER", "model", save("epbs_model", "number", "M02").getLong("id"));
        // The list was loaded before OTHER existed, so refresh is needed, and OTHER must still be
        // absent while the seeded model is selected.
        list.getBillList().refresh();
        assertEquals("[F_ENT, F_STATUS, F_MEMO, F_AMT, F_CUST]", column(list, "number").toString());
        // Setting the model value is expected to reload the list; the second epbs_model row is the
        // one OTHER belongs to, since only OTHER shows.
        list.getModel().setValue("model", DataStore.rows("epbs_model").get(1).getLong("id"));
        assertEquals("[OTHER]", column(list, "number").toString());
        // The model is switched back so openBill must pass the seeded model as modelId.
        list.getModel().setValue("model", model);
        BillShowParameter bill = list.openBill(fMemo);
        assertEquals(model, (long) bill.getCustomParam("modelId"));
        assertEquals(ShowType.Modal, bill.getOpenStyle().getShowType());
        assertEquals("saveOp", bill.getCloseCallBack().getActionId());
    }

    @Test
    void fieldListShowsColumnsFiltersAndSwitchesEnable() {
        ListView list = list("bos_list");
        Map<String, Object> ent = list.getBillList().getRows().get(0);
        assertEquals("预算业务模型,分析业务模型", ent.get("datamodeltextkey"));
        assertEquals("组织", ent.get("dimension.name"));
        // A field with no data model is expected to show a single space, not an empty string.
        assertEquals(" ", list.getBillList().getRows().get(1).get("datamodeltextkey"));

        ((ListShowParameter) list.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("dimension", "=", entity));
        // The dimension filter sits on the show parameter's own filter list, so it applies on
        // refresh and must be cleared afterwards, or every later refresh would keep showing only
        // F_ENT.
        list.getBillList().refresh();
        assertEquals("[F_ENT]", column(list, "number").toString());
        ((ListShowParameter) list.getFormShowParameter()).getListFilterParameter().getQFilters().clear();

        // Disable acts on the selected row: it writes enable "false", notifies, and logs the
        // operation.
        list.getBillList().selectRows(fMemo);
        list.itemClick("toolbarap", "bar_disable");
        assertEquals("false", stored(fMemo, "enable"));
        assertEquals("禁用成功。", list.getNotifications().get(0));
        assertEquals("禁用", DataStore.rows("bos_log_operation").get(0).getString("opname"));
        // A fresh bos_listf7 list leaves out the disabled F_MEMO, and F_CUST as well.
        assertEquals("[F_ENT, F_STATUS, F_AMT]", column(list("bos_listf7"), "number").toString());
        list.getBillList().selectRows(fMemo);
        list.itemClick("toolbarap", "bar_enable");
        assertEquals("true", stored(fMemo, "enable"));

        // The saveOp close callback adds a third notification, index 2, after the disable and
        // enable messages at 0 and 1.
        list.closedCallBack("saveOp", "suc");
        assertEquals("保存成功。", list.getNotifications().get(2));
    }

    @Test
    void fieldFormBindsLocksFollowsChangesAndSaves() {
        // The seeded dimension field loads with its dimension and two views, keeps the dimension
        // field locked, and loading alone does not mark the data changed.
        FormView dim = openField(fEntity);
        assertEquals("Entity", ((DynamicObject) dim.getModel().getValue("dimension")).getString("number"));
        assertEquals(2, dim.getModel().getDataEntity().getDynamicObjectCollection("dimviews").size());
        assertEquals(Boolean.FALSE, dim.getEnabled().get("dimension"));
        assertFalse(dim.getModel().getDataChanged());
        FormView cust = openField(fCustomer);
        assertEquals("C001", cust.getModel().getValue("bdvalue", 0));
        assertEquals(Boolean.FALSE, cust.getEnabled().get("btnok"));

        // A null id opens a new, empty field form.
        FormView edit = openField(null);
        assertEquals("[E01]", lookUp(edit, "enum", "epbs_enum").toString());
        // A dimension of type "10" in the same model must not appear in the dimension lookup,
        // which still gives only Entity and Product.
        save("epbs_dimension", "number", "Route", "model", model, "dtypeid", save("epbs_dimtype", "type", "10").getLong("id"));
        assertEquals("[Entity, Product]", lookUp(edit, "dimension", "epbs_dimension").toString());
        // Choosing DIMENSION and then a dimension copies its id into refid and its views (EV1)
        // into viewjson; switching to DECIMAL resets refid to 0 and sets ismetricdynamiccalc.
        edit.getModel().setValue("datatype", "DIMENSION");
        edit.getModel().setValue("dimension", entity);
        assertEquals(entity, (long) edit.getModel().getValue("refid"));
        assertTrue(((String) edit.getModel().getValue("viewjson")).contains("EV1"));
        edit.getModel().setValue("datatype", "DECIMAL");
        assertEquals(0L, edit.getModel().getValue("refid"));
        assertEquals(true, edit.getModel().getValue("ismetricdynamiccalc"));
        edit.getModel().setValue("number", "F_QTY");
        assertTrue(edit.doOperation("save").isSuccess());
        assertEquals("DECIMAL", stored(edit.getModel().getDataEntity().getLong("id"), "datatype"));

        // Changing the name and cutting the views to one makes save return null and show a
        // confirmation form captioned 保存; the view closes once it has run.
        dim.getModel().setValue("name", "组织2");
        dim.getModel().setValue("dimviews", new Long[]{entityView2});
        assertNull(dim.doOperation("save"));
        assertEquals("保存", dim.getShownForms().get(0).getCaption());
        assertTrue(dim.isClosed());
        assertEquals(String.valueOf(entityView2), stored(fEntity, "dimviews"));
        // The related model-entity row follows the rename and the single remaining view; joining
        // flag and view ids lets one assert check both.
        DynamicObject ref = DataStore.rows("epbs_relationmodelentity").get(0);
        assertEquals("组织2", ref.getString("name"));
        assertEquals("true " + entityView2, ref.getBoolean("ismustinput") + " " + ref.getDynamicObjectCollection("dimmembers").stream()
                .map(v -> String.valueOf(v.getLong("view_id"))).collect(Collectors.joining(",")));
    }

    @Test
    void listRefusesWithoutModelAndForBaseDataRows() {
        ListView list = list("bos_list");
        // Base-data fields are refused with a notification, and the bill is not opened.
        assertNull(list.openBill(fCustomer));
        assertEquals("数据类型为“基础资料”的字段不支持编辑操作。", list.getNotifications().get(0));
        // Without modelId in the list's custom params, opening any bill fails with an error
        // instead of a notification.
        list.getFormShowParameter().getCustomParams().remove("modelId");
        assertNull(list.openBill(fMemo));
        assertEquals("[请先选择模型。]", list.getErrors().toString());
    }

    @Test
    void formChecksNumberRepeatAndViewsAndPassesAnUnchangedSave() {
        FormView edit = openField(null);
        edit.getModel().setValue("datatype", "STRING");
        // "1abc" starts with a digit, so the number-format check rejects it.
        edit.getModel().setValue("number", "1abc");
        assertNull(edit.doOperation("save"));
        assertEquals("编码只能由字母、数字和下划线组成，且以字母开头。", edit.getNotifications().get(0));
        // F_MEMO is already seeded, so the repeat check fires; notifications accumulate, so this
        // one is at index 1.
        edit.getModel().setValue("number", "F_MEMO");
        assertNull(edit.doOperation("save"));
        assertEquals("编码“F_MEMO”已存在。", edit.getNotifications().get(1));
        // The views F7 needs a dimension first, so it returns null and adds the third
        // notification.
        assertNull(edit.f7Select("dimviews", 0));
        assertEquals("请先选择维度。", edit.getNotifications().get(2));

        // Saving an unchanged existing field succeeds without opening any confirmation form.
        FormView dim = openField(fEntity);
        assertTrue(dim.doOperation("save").isSuccess());
        assertTrue(dim.getShownForms().isEmpty());
    }

    @Test
    void copyOpensTheSourceAsANewManualRecordAndSavesIt() {
        // The copy case is set up by hand: iscopy plus pkId makes the form load F_MEMO as the
        // source of a new record.
        FormShowParameter p = param("emr_fieldmanage", "emr");
        p.setCustomParam("modelId", model);
        p.setCustomParam("iscopy", true);
        p.setPkId(fMemo);
        FormView view = new FormView(p, new FieldManageExample.AppFieldManageFormPlugin());
        view.load();
        // The copy gets the suffix "Copy", createtype 0, and is marked changed so the save goes
        // ahead.
        assertEquals("F_MEMOCopy|0|true", view.getModel().getValue("number") + "|" + view.getModel().getValue("createtype")
                + "|" + view.getModel().getDataChanged());
        assertTrue(view.doOperation("save").isSuccess());
        // The source keeps its number and exactly one F_MEMOCopy row exists, so the save inserted
        // a new record instead of updating F_MEMO.
        assertEquals("F_MEMO", stored(fMemo, "number"));
        assertEquals(1, QueryServiceHelper.query("emr_fieldmanage", "id", new QFilter("number", "=", "F_MEMOCopy").toArray()).size());
    }
}
