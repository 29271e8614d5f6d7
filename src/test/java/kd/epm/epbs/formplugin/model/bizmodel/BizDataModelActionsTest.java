/*
 * Tests the business data model form's toolbar actions, confirmations and dialog callbacks against
 * the in-memory DataStore and OlapServer. setUp clears both stores before each test, so rows
 * written by one test never reach another. Each test starts from the model that savedModel saves,
 * and setUp keeps its key in id so the tests can read the persisted row directly. Each test drives
 * the view through clicks, operations and closed or confirm callbacks, then checks notifications,
 * shown forms, log rows and stored fields.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import static kd.epm.epbs.example.BizDataModelActionsExample.field;
import static kd.epm.epbs.example.BizDataModelActionsExample.savedModel;
import static kd.epm.epbs.example.BizDataModelActionsExample.shown;
import static kd.epm.epbs.example.BizDataModelExample.rowOf;
import static kd.epm.epbs.example.BizDataModelExample.rows;
import static kd.epm.epbs.example.Host.last;
import static kd.epm.epbs.example.Host.save;
import static kd.epm.epbs.example.Host.selected;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.olap.OlapServer;
import kd.bos.servicehelper.DataStore;
import kd.epm.epbs.business.olap.OlapCustomServiceHelper;
import kd.epm.epbs.example.BizDataModelExample;
import kd.epm.epbs.formplugin.model.field.FieldManageListPlugin;

class BizDataModelActionsTest {
    /**
     * Maps names such as "Entity", "Product", "Account" and "model" to the primary keys that
     * BizDataModelExample.store() seeded.
     */
    private Map<String, Long> ids;
    private FormView view;
    private long id;

    @BeforeEach
    void setUp() {
        DataStore.reset();
        OlapServer.reset();
        ids = BizDataModelExample.store();
        // Every stored dimension type gets its member tree entity set to epbs_membertree before
        // savedModel runs, so the view is built over the updated types.
        DataStore.rows("epbs_dimtype").forEach(t -> {
            t.set("membertreemodel", "epbs_membertree");
            DataStore.save(t);
        });
        view = savedModel(ids);
        // The saved model's key, used with DataStore.find to check what the actions persisted.
        id = (Long) view.getModel().getValue("pkid");
    }

    /**
     * Description of the newest operation log row; each action under test is expected to append
     * one.
     */
    private static String lastLog() {
        return last(DataStore.rows("bos_log_operation")).getString("opdescription");
    }

    @Test
    void enableRunsTheJobThenDisableNotesAndLogs() {
        // Builds a two-level tree, root Entity with child E1, so E1 is the only leaf under Entity.
        DynamicObject root = save("epbs_membertree", "number", "Entity", "dimension", ids.get("Entity"));
        save("epbs_membertree", "number", "E1", "dimension", ids.get("Entity"), "parent", root.getLong("id"));
        view.itemClick("toolbarap", "btn_enable");
        // One concatenated string checks five results at once: the job form opened, the success
        // notice, enable set to 1, cube number equal to model number BM01, and the enable button
        // turned off.
        assertEquals("bos_jobform|启用成功。|1|BM01|false", view.getShownForms().get(0).getFormId() + "|" + last(view.getNotifications())
                + "|" + view.getModel().getValue("enable") + "|" + DataStore.find("epbs_bizmodel", id).getString("cubenumber") + "|"
                + view.getEnabled().get("btn_enable"));
        assertTrue(DataStore.rows("epbs_relationmodelentity").stream().allMatch(f -> f.getBoolean("isenable")));
        assertEquals("编码“BM01”启用成功。", lastLog());
        // The root is not returned, only its leaf E1, which shows the member tree reached cube
        // BM01.
        assertEquals(Collections.singleton("E1"), OlapCustomServiceHelper.getLeafMembers("BM01", "Entity", Collections.singletonList("Entity")));
        view.itemClick("toolbarap", "btn_disable");
        assertEquals("禁用成功。|0|编码“BM01”禁用成功。", last(view.getNotifications()) + "|" + view.getModel().getValue("enable") + "|" + lastLog());
    }

    @Test
    void confirmFlowsSaveThenEnableAndStartTheDataInit() {
        // Editing the name marks the data as changed, so enabling first asks whether to save and
        // enable.
        view.getModel().setValue("name", "销售模型二");
        view.itemClick("toolbarap", "btn_enable");
        assertEquals("数据已修改，是否保存并启用？", view.getConfirms().get(0));
        // Answering Yes both saves the new name and enables the model.
        view.confirmCallBack("btn_enable", MessageBoxResult.Yes);
        assertEquals("销售模型二|1", DataStore.find("epbs_bizmodel", id).getString("name") + "|" + DataStore.find("epbs_bizmodel", id).getString("enable"));
        // A data row gives the data-init confirmation something to clear: No keeps the row, Yes
        // deletes it.
        save("epbs_bizmodeldata", "bizmodel", id);
        view.itemClick("toolbarap", "btn_initdata");
        view.confirmCallBack("initFahData", MessageBoxResult.No);
        assertEquals(1, DataStore.rows("epbs_bizmodeldata").size());
        view.confirmCallBack("initFahData", MessageBoxResult.Yes);
        assertEquals("已开启数据初始化。", last(view.getNotifications()));
        assertTrue(DataStore.rows("epbs_bizmodeldata").isEmpty());
    }

    @Test
    void fieldDialogsAddTheirReturnedRows() {
        view.doOperation("field_add");
        assertTrue(shown(view).startsWith("epbs_relationmodel_select"));
        view.closedCallBack("field_add", Arrays.asList(field("Qty", "4", "NUMBER")));
        // A DIMENSION field of the same model referencing Product; the field_select list below is
        // expected to show only this row.
        DynamicObject product = save("emr_fieldmanage", "number", "Product", "model", ids.get("model"), "datatype", "DIMENSION", "refid", ids.get("Product"));
        view.doOperation("field_select");
        // Builds and loads the list that field_select opened, using the real list plugin so its
        // filtering runs.
        ListView fields = new ListView((ListShowParameter) last(view.getShownForms()), new FieldManageListPlugin());
        fields.load();
        assertEquals("[Product]", fields.getBillList().getRows().stream().map(r -> r.get("number")).collect(Collectors.toList()).toString());
        view.closedCallBack("field_select", selected(product.getPkValue()));
        // Model source "1" makes field_add return under fah_field_add, and the chosen
        // full-dimension row with regseq 12 is added as dim12.
        view.getModel().setValue("modelsource", "1");
        DynamicObject org = save("fah_ck_fulldimdata", "srcdimname", "组织", "regseq", 12, "dimcategory", "1", "schemeid", -1L);
        view.doOperation("field_add");
        view.closedCallBack("fah_field_add", selected(org.getPkValue()));
        // Rows are summarised as "number(type, create, views)"; the tail must be the four rows
        // just added, and the failure message shows the full summary.
        assertTrue(rows(view).endsWith("Amount(type 4, create , views ), Qty(type 4, create 5, views ), "
                + "Product(type 1, create 5, views ), dim12(type 4, create 5, views )"), rows(view));
        // The dimnumber link on the Product row opens the form for that field record.
        view.hyperLinkClick("dimlist", "dimnumber", rowOf(view, "Product"));
        assertEquals(product.getPkValue(), last(view.getShownForms()).getPkId());
    }

    @Test
    void unionModelPriorityAndDimensionLibraryOpenTheirForms() {
        view.itemClick("toolbarap", "btn_unionmodel");
        assertTrue(shown(view).startsWith("epbs_integratedmodel"));
        // Closing the integrated-model dialog with bizModelType opens a new epbs_bizdatamodel form
        // flagged as a union model.
        view.closedCallBack("to_integrated_model", Collections.singletonMap("bizModelType", "1"));
        assertEquals("epbs_bizdatamodel {bizModelType=1, isUnionModel=true}", shown(view));
        view.click("priority");
        assertTrue(shown(view).startsWith("epbs_priorityref"));
        // selectData is a comma-joined list of dimension keys, shown as dimension names joined by
        // " > " in the given order.
        view.closedCallBack("priority", Collections.singletonMap("selectData", ids.get("Account") + "," + ids.get("Entity")));
        assertEquals("Account维 > Entity维", view.getModel().getValue("priority"));
        view.hyperLinkClick("dimlist", "dimension", 0);
        assertEquals("epbs_dimension_manager", last(view.getShownForms()).getFormId());
    }

    @Test
    void refusedEnableAndDisableUnfinishedJobAndCancelledDialog() {
        // Adds a metric row named 金额, which clashes with an existing metric name, so enable is
        // refused before any job form opens.
        int row = view.getModel().createNewEntryRow("dimlist");
        view.getModel().setValue("dimnumber", "Amount2", row);
        view.getModel().setValue("dimname", "金额", row);
        view.getModel().setValue("ismetric", true, row);
        view.itemClick("toolbarap", "btn_enable");
        assertEquals("指标“金额”重名，请修改后重试。", last(view.getNotifications()));
        assertTrue(view.getShownForms().isEmpty());
        // With the sync-enable flag cached, a job close callback reporting taskend false gives the
        // "still enabling" notice.
        view.getPageCache().put("syncEnableModel", "1");
        view.closedCallBack("enable_close", Collections.singletonMap("taskend", "false"));
        assertEquals("模型启用中，请稍后刷新查看。", last(view.getNotifications()));
        String before = rows(view);
        // A dialog that returns null leaves the rows untouched.
        view.closedCallBack("field_add", null);
        assertEquals(before, rows(view));
        DynamicObject other = save("epbs_bizmodel", "number", "BM02", "name", "引用模型");
        // A type "2" field in another model pointing at this model counts as a reference; the view
        // is reopened so the disable check sees it.
        save("epbs_relationmodelentity", "bizmodel", other, "type", "2", "selectmodelid", id);
        view = BizDataModelExample.open(ids, id);
        view.itemClick("toolbarap", "btn_disable");
        assertEquals("模型已被“引用模型”引用，不能禁用。", last(view.getNotifications()));
        assertFalse(view.getNotifications().contains("禁用成功。"));
    }
}
