/*
 * Seeds one model with an Entity dimension whose type shows views and a Product dimension whose
 * type does not, plus views, an enum, a base-data object, five fields and two biz models that
 * point at F_ENT. It then drives the model-scoped field list through a model switch, opening a
 * bill, a dimension filter, disable and enable, the F7 list and a save callback. After that it
 * drives the edit form by loading fields, switching datatype, saving a new field and saving the
 * referenced F_ENT. The static ids set by seed() are read by openList, openField and main, so
 * seed() must run first.
 */
package kd.epm.epbs.example;

import java.util.Arrays;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.epm.epbs.business.model.field.service.FieldManageSyncSaveAction;
import kd.epm.epbs.formplugin.model.field.FieldManageFormPlugin;
import kd.epm.epbs.formplugin.model.field.FieldManageListPlugin;

/**
 * The model-scoped field list and the field edit form over a model with dimensions, views, an enum and fields.
 */
public class FieldManageExample extends Host {

    /** The subclass an app declares: the save its background job runs. */
    public static class AppFieldManageFormPlugin extends FieldManageFormPlugin {
        /**
         * Builds the action from getModel().getDataEntity() at the moment of the call, so values
         * set on the form before save are what it receives.
         */
        @Override
        protected FieldManageSyncSaveAction getSaveAction() {
            return new FieldManageSyncSaveAction(getModel().getDataEntity());
        }
    }

    /**
     * Set only by seed(); openList and openField scope their parameters with this model id.
     */
    public static long model;
    public static long entity;
    public static long product;
    public static long entityView2;
    public static long fEntity;
    public static long fMemo;
    public static long fCustomer;

    /** A model with two dimensions and their views, an enum, a base data object and fields of five datatypes; a biz model refers to one. */
    public static void seed() {
        login("number", "u1", "name", "张三");
        model = save("epbs_model", "number", "M01", "name", "预算模型", "srcappnum", "emr").getLong("id");
        // Type values "1" and "8" and the isshowview flags are stored as given; only Entity's type
        // shows views.
        long entityType = save("epbs_dimtype", "number", "Entity", "type", "1", "isshowview", true).getLong("id");
        long customType = save("epbs_dimtype", "number", "Custom", "type", "8", "isshowview", false).getLong("id");
        entity = save("epbs_dimension", "number", "Entity", "name", "组织", "model", model, "dtypeid", entityType).getLong("id");
        product = save("epbs_dimension", "number", "Product", "name", "产品", "model", model, "dtypeid", customType).getLong("id");
        // EV1 is Entity's default view; F_ENT gets both views, and main later cuts it down to EV2
        // alone.
        long entityView1 = save("epbs_struct_view", "number", "EV1", "model", model, "dimension", entity, "isdefault", true).getLong("id");
        entityView2 = save("epbs_struct_view", "number", "EV2", "model", model, "dimension", entity).getLong("id");
        save("epbs_struct_view", "number", "PV1", "model", model, "dimension", product, "isdefault", true);
        long enumId = save("epbs_enum", "number", "E01", "name", "状态", "model", model).getLong("id");
        long customer = save("epbs_basedataobject", "number", "bd_customer", "name", "客户").getLong("id");
        // A dimension field carries the dimension id both as refid and in its dimension column;
        // ismustinput is set only here.
        fEntity = field("F_ENT", "核算组织", "DIMENSION", entity, "dimension", entity, "dimviews", Arrays.asList(entityView1, entityView2),
                "ismustinput", true);
        field("F_STATUS", "状态", "ENUMTP", enumId, "enum", enumId);
        // Datatypes with nothing to refer to pass 0L as refid.
        fMemo = field("F_MEMO", "备注", "STRING", 0L, "fieldsize", 200);
        field("F_AMT", "金额", "DECIMAL", 0L, "ismetric", true, "ismetricdynamiccalc", true);
        // viewjson holds one base-data row (C001) pointing at the customer object; the edit form
        // later reports it as a basedatas entry.
        fCustomer = field("F_CUST", "客户", "BASEDATA", customer, "basedataid", customer, "viewjson",
                "[{\"bdValue\":\"C001\",\"bdObjectId\":" + customer + ",\"bdIsCustom\":false,\"bdEnableFlag\":true}]");
        for (String name : new String[]{"预算业务模型", "分析业务模型"}) {
            long bizModel = save("epbs_bizmodel", "number", name, "name", name, "model", model).getLong("id");
            // Each relation row copies F_ENT's number and name and points at it, so the final save
            // prints these names.
            save("epbs_relationmodelentity", "number", "F_ENT", "name", "核算组织", "model", model, "bizmodel", bizModel, "reffield", fEntity);
        }
    }

    /**
     * Puts the common pairs first and the extra pairs after them. For example, F_MEMO gives 10 + 2
     * = 12 values, which is six pairs. Host.save sets them in order, so an extra pair with a
     * common key would win.
     */
    private static long field(String number, String name, String datatype, long refId, Object... values) {
        Object[] all = Stream.concat(Stream.of("number", number, "name", name, "model", model, "datatype", datatype, "refid", refId),
                Arrays.stream(values)).toArray();
        return save("emr_fieldmanage", all).getLong("id");
    }

    /**
     * formId chooses the main list (bos_list) or the F7 list (bos_listf7); both are scoped to the
     * seeded model.
     */
    public static ListView openList(String formId) {
        ListShowParameter p = listParam(formId, "emr_fieldmanage", "emr");
        p.setCustomParam("modelId", model);
        return new ListView(p, new FieldManageListPlugin());
    }

    /**
     * A null pkId keeps the ADDNEW status from param(); otherwise the field is loaded in EDIT
     * status. Either way the view is loaded before it is returned.
     */
    public static FormView openField(Long pkId) {
        FormShowParameter p = param("emr_fieldmanage", "emr");
        p.setCustomParam("modelId", model);
        if (pkId != null) {
            p.setPkId(pkId);
            p.setStatus(OperationStatus.EDIT);
        }
        FormView view = new FormView(p, new AppFieldManageFormPlugin());
        view.load();
        return view;
    }

    public static void main(String[] args) {
        seed();
        ListView list = openList("bos_list");
        System.out.println("licence: opened=" + list.preOpen() + ", message=" + list.getCancelMessage() + " (the list starts behind it)");
        list.load();
        list.getBillList().getRows().forEach(r -> System.out.println("list row: " + r));

        // M02 is saved on the spot with no fields, so the row count shows whether the list follows
        // the model value.
        list.getModel().setValue("model", save("epbs_model", "number", "M02", "srcappnum", "emr").getLong("id"));
        System.out.println("model changed to M02: rows=" + list.getBillList().getRows().size());
        // Switches back to the seeded model before opening bills, since fMemo and fCustomer belong
        // to it.
        list.getModel().setValue("model", model);
        BillShowParameter bill = list.openBill(fMemo);
        System.out.println("open F_MEMO: modelId=" + bill.getCustomParam("modelId") + ", show=" + bill.getOpenStyle().getShowType()
                + ", callback=" + bill.getCloseCallBack().getActionId());
        // openBill may return null here, so the line prints whether a parameter came back,
        // together with the list's notifications.
        System.out.println("open F_CUST: shown=" + (list.openBill(fCustomer) != null) + ", tip=" + list.getNotifications());

        ListShowParameter byDim = (ListShowParameter) list.getFormShowParameter();
        // The filter is added straight into the list's own filter list, so it stays in force until
        // it is cleared.
        byDim.getListFilterParameter().getQFilters().add(new QFilter("dimension", "=", entity));
        list.getBillList().refresh();
        System.out.println("filtered by dimension Entity: " + numbers(list));
        // Cleared before the next refresh so that later steps see every row.
        byDim.getListFilterParameter().getQFilters().clear();

        list.getBillList().refresh();
        // The toolbar operations act on the selected rows, so F_MEMO is selected before each of
        // disable and enable.
        list.getBillList().selectRows(fMemo);
        list.itemClick("toolbarap", "bar_disable");
        System.out.println("disable F_MEMO: enable=" + DataStore.find("emr_fieldmanage", fMemo).getBoolean("enable")
                + ", note=" + last(list.getNotifications()) + ", log=" + DataStore.rows("bos_log_operation").get(0).getString("opname"));
        // The F7 list is opened while F_MEMO is disabled, so its rows show whether disabled fields
        // are left out.
        ListView f7 = openList("bos_listf7");
        f7.load();
        System.out.println("F7 list (enabled, not base data): " + numbers(f7));
        list.getBillList().selectRows(fMemo);
        list.itemClick("toolbarap", "bar_enable");
        System.out.println("enable F_MEMO: enable=" + DataStore.find("emr_fieldmanage", fMemo).getBoolean("enable")
                + ", note=" + last(list.getNotifications()));
        // Simulates a closed child with action id "saveOp" and return data "suc".
        list.closedCallBack("saveOp", "suc");
        System.out.println("save callback: note=" + last(list.getNotifications()) + ", rows=" + list.getBillList().getRows().size());

        // F_ENT is referenced by both biz models; getEnabled and getDataChanged show how loading
        // such a field leaves the form.
        FormView dim = openField(fEntity);
        System.out.println("dimension field: dimension=" + number(dim.getModel().getValue("dimension")) + ", views="
                + views(dim.getModel().getDataEntity()) + ", refid=" + dim.getModel().getValue("refid")
                + ", locked=" + dim.getEnabled() + ", changed=" + dim.getModel().getDataChanged());
        FormView cust = openField(fCustomer);
        System.out.println("base data field: basedataid=" + number(cust.getModel().getValue("basedataid")) + ", rows="
                + cust.getModel().getEntryEntity("basedatas").size() + " (" + cust.getModel().getValue("bdvalue", 0) + "), locked=" + cust.getEnabled());

        FormView edit = openField(null);
        // The datatype is set before the dimension, and refid, views and viewjson are read after
        // choosing Entity.
        edit.getModel().setValue("datatype", "DIMENSION");
        edit.getModel().setValue("dimension", entity);
        System.out.println("dimension Entity chosen: refid=" + edit.getModel().getValue("refid") + ", views="
                + views(edit.getModel().getDataEntity()) + ", json=" + edit.getModel().getValue("viewjson")
                + ", visible=" + edit.getVisible());
        // Switching to DECIMAL prints whether the dimension-side values were reset.
        edit.getModel().setValue("datatype", "DECIMAL");
        System.out.println("datatype DECIMAL: refid=" + edit.getModel().getValue("refid") + ", dimension=" + edit.getModel().getValue("dimension")
                + ", json='" + edit.getModel().getValue("viewjson") + "', metricdynamiccalc=" + edit.getModel().getValue("ismetricdynamiccalc"));
        edit.getModel().setValue("number", "F_QTY");
        edit.getModel().setValue("name", "数量");
        // The stored datatype is read back by the new entity's id to show what reached the store.
        System.out.println("save new F_QTY: success=" + edit.doOperation("save").isSuccess() + ", stored datatype="
                + DataStore.find("emr_fieldmanage", edit.getModel().getDataEntity().getLong("id")).getString("datatype"));

        dim.getModel().setValue("name", "核算组织（新）");
        // Keeps only EV2, so the stored views printed after the save show whether the change went
        // through the job.
        dim.getModel().setValue("dimviews", new Long[]{entityView2});
        Object saved = dim.doOperation("save");
        System.out.println("save referenced F_ENT through the job: operation=" + saved + ", job form=" + dim.getShownForms().get(0).getCaption()
                + ", returned=" + dim.getReturnData() + ", closed=" + dim.isClosed() + ", stored views="
                + views(DataStore.find("emr_fieldmanage", fEntity)) + ", biz model field names="
                + DataStore.rows("epbs_relationmodelentity").stream().map(r -> r.getString("name")).reduce((a, b) -> a + "," + b).orElse(""));
    }

    private static String number(Object basedata) {
        // Returns null for an empty base-data value instead of casting it.
        return basedata == null ? null : ((DynamicObject) basedata).getString("number");
    }

    /**
     * Reads the number of each view held under fbasedataid in the dimviews collection and joins
     * them with commas. The seeded F_ENT gives "EV1,EV2"; an empty collection gives "".
     */
    private static String views(DynamicObject field) {
        return field.getDynamicObjectCollection("dimviews").stream().map(r -> r.getDynamicObject("fbasedataid").getString("number"))
                .reduce((a, b) -> a + "," + b).orElse("");
    }

    private static Object numbers(ListView list) {
        // Joins the "number" column of the list's current rows, in display order.
        return list.getBillList().getRows().stream().map(r -> r.get("number")).reduce((a, b) -> a + "," + b).orElse("");
    }
}
