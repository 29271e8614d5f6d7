/*
 * Tests how the business data model form loads new, union and saved models, how row edits fill
 * derived values, what save writes, and which saves and row deletes it refuses. Every test starts
 * from a reset DataStore that BizDataModelExample.store() seeds, with keys kept in ids. savedModel
 * builds model BM01 with one metric row and one base-data row and saves it, and several tests
 * reopen it by its key. Rows are compared through rows(view), which renders each dimlist row as
 * "number(type, create, views)".
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import static kd.epm.epbs.example.BizDataModelExample.baseDataField;
import static kd.epm.epbs.example.BizDataModelExample.deleteRow;
import static kd.epm.epbs.example.BizDataModelExample.modelParam;
import static kd.epm.epbs.example.BizDataModelExample.open;
import static kd.epm.epbs.example.BizDataModelExample.rowOf;
import static kd.epm.epbs.example.BizDataModelExample.rows;
import static kd.epm.epbs.example.BizDataModelExample.trySave;
import static kd.epm.epbs.example.Host.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.epm.epbs.business.model.bizmodel.combination.UnionBizModelField;
import kd.epm.epbs.business.model.bizmodel.combination.UnionModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldInfoBean;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.example.BizDataModelExample;

class BizDataModelFormPluginTest {
    /**
     * Seeded keys by name, such as "customer", "Product", "EntityView" and "model".
     */
    private Map<String, Long> ids;

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ids = BizDataModelExample.store();
    }

    /** A saved model with a static metric row "Amount" and a base-data row "customer" (C01, C02). */
    private FormView savedModel() {
        // A null key opens a new model, which starts with the domain's default dimension rows.
        FormView view = open(ids, null);
        view.getModel().setValue("number", "BM01");
        view.getModel().setValue("name", "销售模型");
        int row = view.getModel().createNewEntryRow("dimlist");
        view.getModel().setValue("dimnumber", "Amount", row);
        view.getModel().setValue("type", "4", row);
        view.getModel().setValue("ismetric", true, row);
        // Adds the base-data field through the field_add callback, as the dialog would return it.
        view.closedCallBack("field_add", Collections.singletonList(baseDataField("customer", ids.get("customer"), Arrays.asList("C01", "C02"))));
        trySave(view);
        return view;
    }

    @Test
    void newModelTakesTheDomainDimensionsAndTheMissingDefaults() {
        // A new model receives the domain's four dimensions with creation types 3, 4, 1 and 1 and
        // their default views.
        FormView view = open(ids, null);
        assertEquals("Entity(type 1, create 3, views Entity_V), Account(type 1, create 4, views Account_V), "
                + "Year(type 1, create 1, views Year_V), Period(type 1, create 1, views Period_V)", rows(view));
        assertEquals("MDD", view.getModel().getValue("storagedbtype"));
        assertTrue(view.getVisible().get("stepconsolidate"));
        // Filling in these defaults must not count as a user edit.
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    void newUnionModelTakesItsNumberAndFieldsFromTheUnionBean() {
        // An unsaved field row, passed with no info bean, so it arrives as a new metric row.
        DynamicObject qty = BusinessDataServiceHelper.newDynamicObject("epbs_relationmodelentity");
        for (String[] kv : new String[][]{{"number", "Qty"}, {"name", "数量"}, {"type", "4"}, {"createtype", "5"}, {"datatye", "NUMBER"}}) {
            qty.set(kv[0], kv[1]);
        }
        // A saved model PLAN_A with a Region field on Product; it is passed with an info bean
        // naming its model, source model and field keys.
        DynamicObject plan = save("epbs_bizmodel", "number", "PLAN_A", "model", ids.get("model"));
        DynamicObject region = save("epbs_relationmodelentity", "number", "Region", "bizmodel", plan, "type", "1", "createtype", "1",
                "dimension", ids.get("Product"));
        FormShowParameter p = modelParam(ids, null);
        p.setCustomParam("isUnionModel", true);
        // The bean and field list travel as serialized bytes in custom params.
        p.setCustomParam("unionModelBean", ObjectSerialUtil.toByteSerialized(new UnionModelBean(7L, "U_SALES", "联合销售", true)));
        p.setCustomParam("unionBizModelFieldList", ObjectSerialUtil.toByteSerialized(new ArrayList<>(Arrays.asList(new UnionBizModelField(qty, null),
                new UnionBizModelField(region, new BizModelFieldInfoBean(ids.get("model"), plan.getLong("id"), region.getLong("id")))))));
        FormView view = open(p);
        // A union model takes its number and name from the bean, sets isUnion, and uses storage
        // type MDDX instead of the MDD seen for a plain model.
        assertEquals("U_SALES|联合销售|true|MDDX", view.getModel().getValue("number") + "|" + view.getModel().getValue("name") + "|"
                + view.getModel().getValue("isUnion") + "|" + view.getModel().getValue("storagedbtype"));
        // The union model keeps Entity and Account from the domain, then the union fields in the
        // given order.
        assertEquals("Entity(type 1, create 3, views Entity_V), Account(type 1, create 4, views Account_V), Qty(type 4, create 5, views ), "
                + "Region(type 1, create 1, views )", rows(view));
        // Keys with "#n" name a control on row n; row 3 is Region, taken from another model, so
        // its type and dimension are locked.
        assertEquals("false|false", view.getEnabled().get("type#3") + "|" + view.getEnabled().get("dimension#3"));
    }

    @Test
    void openedModelShowsItsRowsMembersAndLocks() {
        long id = (Long) savedModel().getModel().getValue("pkid");
        FormView view = open(ids, id);
        // A reopened model lists its rows in their saved order, domain dimensions first.
        assertEquals(Arrays.asList("Entity", "Account", "Year", "Period", "Amount", "customer"), view.getModel().getEntryEntity("dimlist")
                .stream().map(r -> r.getString("dimnumber")).collect(Collectors.toList()));
        // The dimension number on an inherited row is locked, and a saved model can be enabled.
        assertFalse(view.getEnabled().get("dimnumber#0"));
        assertTrue(view.getEnabled().get("btn_enable"));
        // Clicking the customer row loads its base data values and the field choices for that base
        // data.
        view.rowClick("dimlist", rowOf(view, "customer"));
        assertEquals("C01,C02", view.getModel().getEntryEntity("basedataentryentity").stream()
                .map(r -> r.getString("basedataval")).collect(Collectors.joining(",")));
        assertEquals("客户", view.getModel().getValue("basedata"));
        assertEquals("[z.number, z.name]", ((ComboEdit) view.getControl("basedatafield")).getComboItems().stream()
                .map(ComboItem::getValue).collect(Collectors.toList()).toString());
    }

    @Test
    void rowEditsFillTheRowAndTheDetails() {
        FormView view = open(ids, null);
        int row = view.getModel().createNewEntryRow("dimlist");
        // Choosing type 1 and a dimension fills the number, creation type 1 and default view
        // Product_V; the test expects the short number "Pr" for Product.
        view.getModel().setValue("type", "1", row);
        view.getModel().setValue("dimension", ids.get("Product"), row);
        assertTrue(rows(view).endsWith("Product(type 1, create 1, views Product_V)"));
        assertEquals("Pr", view.getModel().getValue("shortnumber"));
        // Turning the row into a type 4 metric sets its mddimtype to 2 and the detail a_type to 4.
        view.getModel().setValue("type", "4", row);
        view.getModel().setValue("ismetric", true, row);
        assertEquals("2|4", view.getModel().getValue("mddimtype", row) + "|" + view.getModel().getValue("a_type"));
        // Turning on isextmulti hides stepconsolidate, which a new model shows.
        view.getModel().setValue("isextmulti", true);
        assertFalse(view.getVisible().get("stepconsolidate"));
    }

    @Test
    void saveWritesTheModelAndItsFieldRows() {
        FormView view = savedModel();
        assertEquals("保存成功。", view.getNotifications().get(0));
        DynamicObject model = DataStore.find("epbs_bizmodel", view.getModel().getValue("pkid"));
        // The stored model carries number BM01, type 1, storage MDD and the domain BD1.
        assertEquals("BM01|1|MDD|BD1", model.getString("number") + "|" + model.getString("type") + "|" + model.getString("storagedbtype")
                + "|" + model.getString("businessdomainid.number"));
        // Each stored field row is formatted as "dseq number views [base data values]"; dseq runs
        // 0 to 5 in row order, only dimension rows carry views, and only customer carries values.
        assertEquals("0 Entity Entity_V [], 1 Account Account_V [], 2 Year Year_V [], 3 Period Period_V [], 4 Amount  [], 5 customer  [C01, C02]",
                DataStore.rows("epbs_relationmodelentity").stream().map(f -> f.getInt("dseq") + " " + f.getString("number") + " "
                        + f.getDynamicObjectCollection("dimmembers").stream().map(v -> v.getString("view.number")).collect(Collectors.joining("/"))
                        + " " + f.getDynamicObjectCollection("dimbasedatas").stream().map(m -> m.getString("bdvalue")).collect(Collectors.toList()))
                        .collect(Collectors.joining(", ")));
        // Each save writes one operation log, so savemulti brings the count to two.
        assertEquals(1, DataStore.rows("bos_log_operation").size());
        view.doOperation("savemulti");
        assertEquals(Collections.nCopies(2, "保存成功。"), view.getNotifications());
        assertEquals(2, DataStore.rows("bos_log_operation").size());
        view.doOperation("saveandenable");
        assertEquals("1", DataStore.find("epbs_bizmodel", view.getModel().getValue("pkid")).getString("enable"));
        // Origin is stored directly, bypassing the form, to show that a later save keeps rows the
        // form did not create.
        save("epbs_relationmodelentity", "number", "Origin", "bizmodel", model, "type", "1", "dimension", ids.get("Source"));
        FormView reopened = open(ids, model.getLong("id"));
        // Row 4 is Amount, whose metric setting reloads as mddimtype 2.
        assertEquals("2", reopened.getModel().getValue("mddimtype", 4));
        // Deleting Year and saving removes only that field row; Origin survives.
        deleteRow(reopened, "Year");
        trySave(reopened);
        assertEquals("Entity,Account,Period,Amount,customer,Origin", DataStore.rows("epbs_relationmodelentity").stream()
                .map(f -> f.getString("number")).collect(Collectors.joining(",")));
    }

    @Test
    void savesTheChecksRefuse() {
        FormView view = open(ids, null);
        // Each refusal below is the first failing check; the test clears it before reaching the
        // next one.
        assertEquals("请按要求填写“编码”、“名称”。", trySave(view));
        view.getModel().setValue("number", "BM01");
        view.getModel().setValue("name", "销售模型");
        int row = view.getModel().createNewEntryRow("dimlist");
        // "entity" clashes with "Entity" regardless of case, and the message names both.
        view.getModel().setValue("dimnumber", "entity", row);
        view.getModel().setValue("type", "4", row);
        assertEquals("编码“Entity,entity”大小写不能重复。", trySave(view));
        // "modifier" is refused as a reserved system field number.
        view.getModel().setValue("dimnumber", "modifier", row);
        assertEquals("编码“modifier”为系统预置字段，不能重复，请更换编码。", trySave(view));
        deleteRow(view, "modifier");
        // Row 0 is Entity; clearing its view blocks the save until the view is restored.
        view.getModel().setValue("dimview", null, 0);
        assertEquals("维度视图不能为空。", trySave(view));
        view.getModel().setValue("dimview", new Object[]{ids.get("EntityView")}, 0);
        // A base-data field with an empty value list is refused.
        view.closedCallBack("field_add", Collections.singletonList(baseDataField("region", ids.get("customer"), Collections.emptyList())));
        assertEquals("基础资料成员可选范围不能为空。", trySave(view));
        // None of the refused saves wrote a model row.
        assertTrue(DataStore.rows("epbs_bizmodel").isEmpty());
    }

    @Test
    void deletesOfInheritedRowsAndOfSyncedRowsWithDataAreRefused() {
        long id = (Long) savedModel().getModel().getValue("pkid");
        // Flags every stored field row as enabled before reopening, so the delete checks treat
        // them as synced.
        DataStore.rows("epbs_relationmodelentity").forEach(f -> {
            f.set("isenable", true);
            DataStore.save(f);
        });
        FormView view = open(ids, id);
        // Domain dimensions cannot be deleted, but Year can, and deleteRow reports that as
        // "deleted".
        assertEquals("“Entity维”是从业务模型继承的维度，不可删除。", deleteRow(view, "Entity"));
        assertEquals("deleted", deleteRow(view, "Year"));
        // Once the model has a data row, deleting the synced Amount field is refused.
        save("epbs_bizmodeldata", "bizmodel", id);
        assertEquals("数据表存在数据，不允许删除维度，如确实需要删除，请联系数据库管理员清空数据后再进行字段删除操作。", deleteRow(view, "Amount"));
    }
}
