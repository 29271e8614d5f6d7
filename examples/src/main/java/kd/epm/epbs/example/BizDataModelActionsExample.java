/*
 * Walks a saved biz data model through its toolbar actions and field dialogs, printing the
 * notifications, shown forms, stored rows and log entries that each step produces. savedModel
 * builds BM01 on top of BizDataModelExample.store, saves it and reopens it by id. main then reuses
 * that one view for enable, disable, union model and data init, so each step sees the state the
 * step before it left. Disable is tried twice: once while another model's relation row points at
 * this model id, and once after that row is removed. From the field dialogs on, the model is
 * reopened and each dialog's return is simulated through closedCallBack with hand-built values.
 */
package kd.epm.epbs.example;

import static kd.epm.epbs.example.BizDataModelExample.open;
import static kd.epm.epbs.example.BizDataModelExample.rowOf;
import static kd.epm.epbs.example.BizDataModelExample.rows;
import static kd.epm.epbs.example.BizDataModelExample.trySave;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.DataStore;

/**
 * The actions of a saved biz data model (same subclass as BizDataModelExample): enable, disable, union model, data init, field
 * dialogs, priority, hyperlinks.
 */
public class BizDataModelActionsExample extends Host {

    /** A saved model BM01 (domain dimensions, defaults and a metric row "Amount"), opened again. */
    public static FormView savedModel(Map<String, Long> ids) {
        // A null id opens a new model; the metric row is added after whatever rows the new form
        // starts with.
        FormView view = open(ids, null);
        view.getModel().setValue("number", "BM01");
        view.getModel().setValue("name", "销售模型");
        int row = view.getModel().createNewEntryRow("dimlist");
        view.getModel().setValue("dimnumber", "Amount", row);
        view.getModel().setValue("dimname", "金额", row);
        view.getModel().setValue("type", "4", row);
        view.getModel().setValue("ismetric", true, row);
        // The notification from trySave is ignored; the pkid read afterwards is used to reopen the
        // model from storage, so the returned view shows the stored rows rather than the edited
        // ones.
        trySave(view);
        return open(ids, (Long) view.getModel().getValue("pkid"));
    }

    public static String shown(FormView view) {
        // Describes the most recently shown form by its id and custom params, which is what the
        // prints after each dialog-opening step need.
        FormShowParameter p = last(view.getShownForms());
        return p.getFormId() + " " + p.getCustomParams();
    }

    private static String lastLog() {
        // Uses the newest bos_log_operation row, so it reflects whichever step wrote a log entry
        // last.
        DynamicObject log = last(DataStore.rows("bos_log_operation"));
        return log.getString("opname") + " " + log.getString("opdescription");
    }
    public static void main(String[] args) {
        Map<String, Long> ids = BizDataModelExample.store();
        FormView view = savedModel(ids);
        long id = (Long) view.getModel().getValue("pkid");

        view.itemClick("toolbarap", "btn_enable");
        // get(0) is the first form this view showed, printed by caption as the job form started by
        // enable.
        System.out.println("enable: job form " + view.getShownForms().get(0).getCaption() + ", " + last(view.getNotifications()) + ", enable="
                + view.getModel().getValue("enable") + ", cube=" + view.getModel().getValue("cubenumber") + ", enable button="
                + view.getEnabled().get("btn_enable") + ", log=" + lastLog());
        DynamicObject other = save("epbs_bizmodel", "number", "BM02", "name", "引用模型", "model", ids.get("model"));
        // This relation row of type "2" on BM02 names this model in selectmodelid. It is the only
        // difference between the two disable attempts, since it is removed before the second one.
        DynamicObject ref = save("epbs_relationmodelentity", "number", "ref", "bizmodel", other, "type", "2", "selectmodelid", id);
        view.itemClick("toolbarap", "btn_disable");
        System.out.println("disable while referenced: " + last(view.getNotifications()) + ", enable=" + view.getModel().getValue("enable"));
        DataStore.remove("epbs_relationmodelentity", ref.getPkValue());
        view.itemClick("toolbarap", "btn_disable");
        System.out.println("disable: " + last(view.getNotifications()) + ", enable=" + view.getModel().getValue("enable") + ", log=" + lastLog());
        // The name change leaves unsaved data before enable. The confirm is answered Yes under the
        // btn_enable key, and the stored name is printed to show whether the change reached
        // storage.
        view.getModel().setValue("name", "销售模型二");
        view.itemClick("toolbarap", "btn_enable");
        view.confirmCallBack("btn_enable", MessageBoxResult.Yes);
        System.out.println("changed data: confirm \"" + view.getConfirms().get(0) + "\", Yes -> " + last(view.getNotifications())
                + ", stored name=" + DataStore.find("epbs_bizmodel", id).getString("name") + ", enable=" + view.getModel().getValue("enable"));

        view.itemClick("toolbarap", "btn_unionmodel");
        System.out.println("union model: " + shown(view));
        Map<String, Object> union = new HashMap<>(4);
        union.put("bizModelType", "1");
        union.put("businessdomainid", ids.get("domain"));
        // Simulates the union model dialog's return under "to_integrated_model", carrying
        // bizModelType "1" and the domain id; the next shown form is printed.
        view.closedCallBack("to_integrated_model", union);
        System.out.println("union model returned: " + shown(view));

        // An epbs_bizmodeldata row for this model is seeded first, so the row count printed after
        // the initFahData confirm shows what init did to existing data.
        save("epbs_bizmodeldata", "bizmodel", id);
        view.itemClick("toolbarap", "btn_initdata");
        view.confirmCallBack("initFahData", MessageBoxResult.Yes);
        // This is index 1 because the enable step already added the first confirm to this same
        // view.
        System.out.println("data init: confirm \"" + view.getConfirms().get(1) + "\", Yes -> " + last(view.getNotifications()) + ", data rows="
                + DataStore.rows("epbs_bizmodeldata").size());

        // The model is reopened from storage so the field dialogs start from the saved rows.
        view = open(ids, id);
        view.doOperation("field_add");
        System.out.println("field add: " + shown(view));
        // Two returned fields, both of type "4", one with NUMBER and one with STRING data.
        view.closedCallBack("field_add", Arrays.asList(field("Qty", "4", "NUMBER"), field("Memo", "4", "STRING")));
        System.out.println("field add returned: " + rows(view));
        DynamicObject product = save("emr_fieldmanage", "number", "Product", "name", "产品", "model", ids.get("model"), "datatype",
                "DIMENSION", "refid", ids.get("Product"));
        // The Product field record gets a dimviews entry that points at Product's default view,
        // and is saved again so that entry is stored too.
        product.getDynamicObjectCollection("dimviews").addNew().set("fbasedataid", ids.get("ProductView"));
        DataStore.save(product);
        DynamicObject price = save("emr_fieldmanage", "number", "Price", "name", "单价", "model", ids.get("model"), "datatype", "DECIMAL",
                "ismetric", true);
        view.doOperation("field_select");
        System.out.println("field select: " + shown(view));
        view.closedCallBack("field_select", selected(product.getPkValue(), price.getPkValue()));
        System.out.println("field select returned: " + rows(view));
        view.doOperation("dim_import");
        System.out.println("field import: " + last(view.getShownForms()).getFormId());

        // The priority editor's return is a comma-joined pair of the Account and Entity dimension
        // ids under "selectData".
        view.click("priority");
        System.out.println("priority editor: " + shown(view));
        view.closedCallBack("priority", Collections.singletonMap("selectData", ids.get("Account") + "," + ids.get("Entity")));
        System.out.println("priority returned: " + view.getModel().getValue("priority"));

        // rowOf returns -1 when nothing matches, so this needs the Product row that field_select
        // added.
        view.hyperLinkClick("dimlist", "dimnumber", rowOf(view, "Product"));
        FormShowParameter fieldForm = last(view.getShownForms());
        // The pk comparison is printed instead of the pk itself, showing whether the link opened
        // Product's emr_fieldmanage record.
        System.out.println("hyperlink to the field: " + fieldForm.getFormId() + " pk=" + (fieldForm.getPkId().equals(product.getPkValue()))
                + " " + fieldForm.getStatus());
        view.hyperLinkClick("dimlist", "dimension", rowOf(view, "Entity"));
        System.out.println("dimension library: " + shown(view) + " caption=" + last(view.getShownForms()).getCaption());

        // With modelsource set to "1", field_add is run again and the shown form id is printed;
        // the return is then delivered under "fah_field_add" instead of "field_add".
        view.getModel().setValue("modelsource", "1");
        // Two fah_ck_fulldimdata rows are seeded with schemeid -1. The customer row is picked by
        // index 0 from the stored rows and the org row by its pk.
        save("fah_ck_fulldimdata", "srcdimnumber", "fcustomer", "srcdimname", "客户", "regseq", 3, "dimcategory", "8", "schemeid", -1L);
        DynamicObject org = save("fah_ck_fulldimdata", "srcdimnumber", "forg", "srcdimname", "组织", "regseq", 12, "dimcategory", "1", "schemeid", -1L);
        view.doOperation("field_add");
        System.out.println("FAH field add: " + last(view.getShownForms()).getFormId());
        view.closedCallBack("fah_field_add", selected(DataStore.rows("fah_ck_fulldimdata").get(0).getPkValue(), org.getPkValue()));
        System.out.println("FAH fields returned: " + rows(view));
    }

    /**
     * Builds one field-add return entry; dimname repeats the number.
     */
    public static Map<String, Object> field(String number, String type, String dataType) {
        Map<String, Object> field = new HashMap<>(8);
        field.put("dimnumber", number);
        field.put("dimname", number);
        field.put("type", type);
        field.put("datatype", dataType);
        return field;
    }
}
