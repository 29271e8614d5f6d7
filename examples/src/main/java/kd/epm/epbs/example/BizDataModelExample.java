/*
 * Exercises the biz data model form end to end and holds the shared setup that the actions example
 * reuses. store seeds one model, a consolidation business domain, six dimensions that each have a
 * default view, three inherited dimension references and one base-data object, and returns their
 * ids by key. modelParam and open build the form in that domain, with a null id for a new model.
 * main adds rows, then tries a series of saves that each trip one check, undoing the cause before
 * the next. It then saves for real, prints the stored model and field rows, and reopens the model
 * to check locks, row deletion and enable. rows, rowOf, deleteRow and trySave all read or act on
 * the "dimlist" entry.
 */
package kd.epm.epbs.example;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.DataStore;
import kd.epm.epbs.formplugin.model.bizmodel.BizDataModelFormPlugin;

/**
 * The biz data model form (BizDataModelFormPlugin on BizModelFormPlugin): new, row edits, checks, save, reopen.
 */
public class BizDataModelExample extends Host {
    public static final String FORM = "epbs_bizdatamodel";

    /** The one-line subclass an app declares. */
    public static class AppBizDataModelFormPlugin extends BizDataModelFormPlugin {
    }

    /** Model M1 with Entity, Account, Period, Year, Product (custom) and Source (from) dimensions, one default view each, and
     * business domain BD1 (consolidation) inheriting Entity (business dim), Account (consolidation) and Source. Returns ids. */
    public static Map<String, Long> store() {
        // Keys are "model", "domain", "customer", each dimension number, and each dimension number
        // followed by "View".
        Map<String, Long> ids = new HashMap<>(16);
        login("number", "u1");
        save("bos_app", "number", "epbs");
        DynamicObject model = save("epbs_model", "number", "M1", "name", "模型一", "srcappnum", "epbs");
        ids.put("model", model.getLong("id"));
        DynamicObject domain = save("epbs_businessdomain", "number", "BD1", "name", "业务域一", "model", model, "isconsolidation", true);
        ids.put("domain", domain.getLong("id"));
        // Each pair is a dimension number and its dimtype type code; shortnumber takes the first
        // two letters, for example "En" for Entity.
        String[][] dims = {{"Entity", "1"}, {"Account", "2"}, {"Period", "3"}, {"Year", "4"}, {"Product", "8"}, {"Source", "9"}};
        for (String[] d : dims) {
            DynamicObject type = save("epbs_dimtype", "number", d[0], "type", d[1], "isshowview", true);
            DynamicObject dim = save("epbs_dimension", "number", d[0], "name", d[0] + "维", "shortnumber", d[0].substring(0, 2),
                    "model", model, "dtypeid", type);
            ids.put(d[0], dim.getLong("id"));
            ids.put(d[0] + "View", save("epbs_struct_view", "number", d[0] + "_V", "model", model, "dimension", dim, "isdefault", true).getLong("id"));
        }
        // dseq runs 0, 1, 2 across the three references, so Entity, Account and Source keep that
        // order.
        int seq = 0;
        for (String[] ref : new String[][]{{"Entity", "3"}, {"Account", "4"}, {"Source", "3"}}) {
            DynamicObject r = save("epbs_dimmodelref", "businessdomain", domain, "dimension", ids.get(ref[0]), "createtype", ref[1], "dseq", seq++);
            // The reference is saved once to get an object, given its dimension's default view in
            // dimviews, and then saved again so that view entry is stored.
            r.getDynamicObjectCollection("dimviews").addNew().set("view", ids.get(ref[0] + "View"));
            DataStore.save(r);
        }
        ids.put("customer", save("epbs_basedataobject", "number", "Customer", "name", "客户", "entitynumber", "epbs_enum").getLong("id"));
        return ids;
    }

    /** The parameter the form is opened with in domain BD1, for a new model (null) or a saved one. */
    public static FormShowParameter modelParam(Map<String, Long> ids, Long bizModelId) {
        FormShowParameter p = param(FORM, "epbs");
        p.setCustomParam("model", ids.get("model"));
        p.setCustomParam("businessdomainid", ids.get("domain"));
        p.setCustomParam("bizModelType", "1");
        // A null bizModelId is still set as the "id" param; open passes null for a new model.
        p.setCustomParam("id", bizModelId);
        return p;
    }

    public static FormView open(Map<String, Long> ids, Long bizModelId) {
        return open(modelParam(ids, bizModelId));
    }

    public static FormView open(FormShowParameter p) {
        // Each open builds a fresh view with a new plug-in instance, so only stored rows carry
        // over from one open to the next.
        FormView view = new FormView(p, new AppBizDataModelFormPlugin());
        view.load();
        return view;
    }

    /** The field-add dialog's return for a base-data field with the given members. */
    public static Map<String, Object> baseDataField(String number, long objectId, List<String> members) {
        // Type "3" is the base-data row type; the member numbers go in basedataval. main passes an
        // empty list here for its missing-members save check.
        Map<String, Object> field = new HashMap<>(8);
        field.put("type", "3");
        field.put("dimnumber", number);
        field.put("dimname", number);
        field.put("bdobjectid", objectId);
        field.put("bdfieldnumber", "number");
        field.put("basedataval", members);
        return field;
    }

    public static String rows(FormView view) {
        // Summarises each dimlist row as its number, type, createtype and view numbers, looking
        // each view id up in epbs_struct_view; for example, a Product row holding its default view
        // lists views Product_V.
        return view.getModel().getEntryEntity("dimlist").stream().map(r -> r.getString("dimnumber") + "(type " + r.getString("type")
                + ", create " + r.getString("createtype") + ", views " + views(r.getDynamicObjectCollection("dimview").stream()
                .map(v -> v.getLong("fbasedataid_id"))) + ")").collect(Collectors.joining(", "));
    }

    private static String views(java.util.stream.Stream<Long> ids) {
        // View numbers are joined with "/" in the order the row holds them.
        return ids.map(id -> DataStore.find("epbs_struct_view", id).getString("number")).collect(Collectors.joining("/"));
    }

    /**
     * Exact, case-sensitive match on dimnumber; returns the first matching index, or -1 when no
     * row matches.
     */
    public static int rowOf(FormView view, String number) {
        List<DynamicObject> rows = view.getModel().getEntryEntity("dimlist");
        for (int i = 0; i < rows.size(); i++) {
            if (number.equals(rows.get(i).getString("dimnumber"))) {
                return i;
            }
        }
        return -1;
    }

    /** Selects the row of the number and runs "deleteentry"; returns the notification it gave, if any. */
    public static String deleteRow(FormView view, String number) {
        // Counting notifications before the operation tells a refusal, which adds a message, from
        // a silent delete; any message the delete adds is returned in place of "deleted".
        int before = view.getNotifications().size();
        ((EntryGrid) view.getControl("dimlist")).selectRows(rowOf(view, number));
        view.doOperation("deleteentry");
        return view.getNotifications().size() > before ? last(view.getNotifications()) : "deleted";
    }

    /** Runs "save"; returns the last notification. */
    public static String trySave(FormView view) {
        view.doOperation("save");
        // If save adds no notification, this returns one left over from an earlier step.
        return last(view.getNotifications());
    }

    public static void main(String[] args) {
        Map<String, Long> ids = store();
        FormView view = new FormView(param(FORM, "epbs"), new AppBizDataModelFormPlugin());
        // Only preOpen is called, with no custom params, to print the licence result before the
        // real open.
        System.out.println("licence: opened=" + view.preOpen() + ", message=" + view.getCancelMessage());

        view = open(ids, null);
        System.out.println("new model: rows=" + rows(view));
        System.out.println("storage=" + view.getModel().getValue("storagedbtype") + ", stepconsolidate shown="
                + view.getVisible().get("stepconsolidate") + ", changed=" + view.getModel().getDataChanged());

        // Product is a type "1" row linked to the Product dimension, and Amount is a type "4"
        // metric row with NUMBER data. The next print reads Amount's mddimtype and the detail
        // field a_type that the edits filled in.
        int product = view.getModel().createNewEntryRow("dimlist");
        view.getModel().setValue("type", "1", product);
        view.getModel().setValue("dimension", ids.get("Product"), product);
        int amount = view.getModel().createNewEntryRow("dimlist");
        view.getModel().setValue("dimnumber", "Amount", amount);
        view.getModel().setValue("dimname", "金额", amount);
        view.getModel().setValue("type", "4", amount);
        view.getModel().setValue("datatype", "NUMBER", amount);
        view.getModel().setValue("ismetric", true, amount);
        DynamicObject amountRow = view.getModel().getEntryRowEntity("dimlist", amount);
        System.out.println("rows added: " + rows(view) + "; Amount mddimtype=" + amountRow.getString("mddimtype")
                + ", detail a_type=" + view.getModel().getValue("a_type"));
        // Simulates the field-add dialog returning one base-data field with members C01 and C02.
        view.closedCallBack("field_add", Arrays.asList(baseDataField("customer", ids.get("customer"), Arrays.asList("C01", "C02"))));
        System.out.println("base-data row: members=" + view.getModel().getEntryEntity("basedataentryentity").stream()
                .map(r -> r.getString("basedataval")).collect(Collectors.toList()));
        view.getModel().setValue("isextmulti", true);
        System.out.println("isextmulti on: stepconsolidate shown=" + view.getVisible().get("stepconsolidate"));
        // Turning isextmulti off after on; the latest notification and the resulting value show
        // whether the form kept the change.
        view.getModel().setValue("isextmulti", false);
        System.out.println("isextmulti off: " + last(view.getNotifications()) + " -> isextmulti=" + view.getModel().getValue("isextmulti")
                + ", stepconsolidate shown=" + view.getVisible().get("stepconsolidate"));

        // Number and name are still blank, so this is the first save check.
        System.out.println("blank number and name: " + trySave(view));
        view.getModel().setValue("number", "BM01");
        view.getModel().setValue("name", "销售模型");
        // This row's number differs from Amount only in case. It is reused below: renamed to
        // creator, saved, then removed with deleteRow so later saves no longer see it.
        int lower = view.getModel().createNewEntryRow("dimlist");
        view.getModel().setValue("dimnumber", "amount", lower);
        view.getModel().setValue("type", "4", lower);
        System.out.println("Amount/amount: " + trySave(view));
        view.getModel().setValue("dimnumber", "creator", lower);
        System.out.println("preset column: " + trySave(view) + "; " + deleteRow(view, "creator"));
        // Product's view is cleared for one save and then restored to its default view id before
        // the next check.
        view.getModel().setValue("dimview", null, rowOf(view, "Product"));
        System.out.println("dimension row without a view: " + trySave(view));
        view.getModel().setValue("dimview", new Object[]{ids.get("ProductView")}, rowOf(view, "Product"));
        // A base-data row with an empty member list is added, saved once, then deleted.
        view.closedCallBack("field_add", Arrays.asList(baseDataField("region", ids.get("customer"), Arrays.asList())));
        System.out.println("base-data row without members: " + trySave(view) + "; " + deleteRow(view, "region"));

        // Every earlier cause has been removed by now, so this save's message and the stored rows
        // printed below show the real result.
        System.out.println("save: " + trySave(view));
        long id = (Long) view.getModel().getValue("pkid");
        DynamicObject stored = DataStore.find("epbs_bizmodel", id);
        System.out.println("stored model: " + stored.getString("number") + " " + stored.getString("name") + ", type "
                + stored.getString("type") + ", storage " + stored.getString("storagedbtype") + ", domain " + stored.getString("businessdomainid.number"));
        // Stored field rows are printed in dseq order, with their view numbers and base-data
        // member values.
        DataStore.rows("epbs_relationmodelentity").stream().sorted((a, b) -> a.getInt("dseq") - b.getInt("dseq")).forEach(f ->
                System.out.println("stored field " + f.getInt("dseq") + ": " + f.getString("number") + " type " + f.getString("type")
                        + ", views " + views(f.getDynamicObjectCollection("dimmembers").stream().map(v -> v.getLong("view_id")))
                        + ", members " + f.getDynamicObjectCollection("dimbasedatas").stream().map(m -> m.getString("bdvalue")).collect(Collectors.toList())));
        // savemulti right after save; the count of success notifications and the number of log
        // rows show how many saves were recorded.
        view.doOperation("savemulti");
        System.out.println("save, then savemulti: notes=" + view.getNotifications().stream().filter("保存成功。"::equals).count()
                + ", log rows=" + DataStore.rows("bos_log_operation").size());

        view = open(ids, id);
        System.out.println("reopened: rows=" + rows(view));
        // Enabled states are keyed by field and row index, such as dimnumber#0 for the first row.
        System.out.println("locks: Entity number editable=" + view.getEnabled().get("dimnumber#0") + ", Product dimension editable="
                + view.getEnabled().get("dimension#" + rowOf(view, "Product")) + ", enable button=" + view.getEnabled().get("btn_enable"));
        // Clicking the customer row loads that row's members and base-data object into the detail
        // entry.
        view.rowClick("dimlist", rowOf(view, "customer"));
        System.out.println("customer members=" + view.getModel().getEntryEntity("basedataentryentity").stream()
                .map(r -> r.getString("basedataval")).collect(Collectors.toList()) + ", object=" + view.getModel().getValue("basedata"));

        // Entity came from the domain's references with createtype "3", so this delete shows how
        // an inherited row is handled.
        System.out.println("delete inherited row: " + deleteRow(view, "Entity"));
        view.itemClick("toolbarap", "btn_enable");
        view.confirmCallBack("btn_enable", MessageBoxResult.Yes);
        System.out.println("enable after the save confirm: " + last(view.getNotifications()) + ", fields synced="
                + DataStore.rows("epbs_relationmodelentity").stream().allMatch(f -> f.getBoolean("isenable")));
        // A data row is seeded for the model before the reopen, so the last delete runs against an
        // enabled model that has data.
        save("epbs_bizmodeldata", "bizmodel", id);
        view = open(ids, id);
        System.out.println("reopened enabled: field list editable=" + view.getEnabled().get("dimlist") + ", disable button="
                + view.getEnabled().get("btn_disable"));
        System.out.println("delete synced row with data: " + deleteRow(view, "Amount"));
    }
}
