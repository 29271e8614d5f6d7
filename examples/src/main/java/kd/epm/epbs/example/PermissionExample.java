/*
 * Seeds users, a user group with one member, three apps, three models and admin rows, then drives
 * the epbs_model_admin list under ModelManagerPlugin and the data role assign form under
 * EpbsDataPermRoleAssUser, printing what each step shows. The list part checks opening for two
 * users, prints the model and app tabs for two users, applies a name filter, and clicks distribute
 * with and without a selected row. The role part assigns users and then a user group, each time
 * picking through the F7 close callback, saving and reopening the form. The current user id in
 * RequestContext is set before each view is created, so every run sees the user chosen just before
 * it.
 */
package kd.epm.epbs.example;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.epm.epbs.formplugin.permission.admin.ModelManagerPlugin;
import kd.epm.epbs.formplugin.permission.data.EpbsDataPermRoleAssUser;

/**
 * The administrator list and assignment, and the users or user groups of a data role.
 */
public class PermissionExample extends Host {

    public static void main(String[] args) {
        // The only user saved with issuperuser true; the later steps use it as the user who is not
        // limited to administered models.
        DynamicObject admin = save("bos_user", "number", "admin", "name", "管理员", "issuperuser", true);
        DynamicObject zhang = save("bos_user", "number", "zhangsan", "name", "张三");
        DynamicObject li = save("bos_user", "number", "lisi", "name", "李四");
        DynamicObject wang = save("bos_user", "number", "wangwu", "name", "王五");
        DynamicObject group = save("bos_usergroup", "number", "fin", "name", "财务组");
        // Links the fourth user to the group through a bos_usergroupstaff row, so group membership
        // can be resolved from that user's id.
        save("bos_usergroupstaff", "usergroup", group, "user", wang);
        save("bos_app", "number", "epbs", "name", "基础服务");
        DynamicObject emr = save("bos_app", "number", "emr", "name", "模型平台");
        save("bos_app", "number", "eb", "name", "预算");
        // M1 and M2 have emr as source app and M3 has eb; no admin row below names M3.
        DynamicObject m1 = save("epbs_model", "number", "M1", "shownumber", "EMR_M1", "name", "经营模型", "srcappnum", "emr", "appnums", "emr", "creator", admin);
        DynamicObject m2 = save("epbs_model", "number", "M2", "shownumber", "EMR_M2", "name", "管理模型", "srcappnum", "emr", "appnums", "emr", "creator", admin);
        save("epbs_model", "number", "M3", "shownumber", "EB_M3", "name", "预算模型", "srcappnum", "eb", "appnums", "eb", "creator", admin);
        // Rows with admintype "1" store a model id in "model"; with usertype "usergroup" the
        // "user" field holds a group id instead of a user id.
        save("epbs_model_admin", "model", m1.getLong("id"), "usertype", "user", "user", zhang.getLong("id"), "admintype", "1");
        save("epbs_model_admin", "model", m1.getLong("id"), "usertype", "usergroup", "user", group.getLong("id"), "admintype", "1");
        save("epbs_model_admin", "model", m2.getLong("id"), "usertype", "user", "user", li.getLong("id"), "admintype", "1");
        // With admintype "2" the "model" field holds the emr app id, making the second user an app
        // admin as well as an M1 admin.
        save("epbs_model_admin", "model", emr.getLong("id"), "usertype", "user", "user", zhang.getLong("id"), "admintype", "2");

        // The second user administers M1 and the emr app, so this first open check runs as an
        // admin.
        RequestContext.get().setCurrUserId(zhang.getLong("id"));
        ListView check = adminList();
        System.out.println("open as a model admin: opened=" + check.preOpen() + ", message=" + check.getCancelMessage());
        // The newly logged in user appears in no admin row, so this check runs for someone who
        // administers nothing.
        login("number", "zhaoliu", "name", "赵六");
        check = adminList();
        System.out.println("open as a user who administers nothing: opened=" + check.preOpen() + ", message=" + check.getCancelMessage());

        // Each pass builds a fresh list after switching the user, so the super user and the model
        // admin can be compared on both tabs.
        for (DynamicObject user : new DynamicObject[]{admin, zhang}) {
            RequestContext.get().setCurrUserId(user.getLong("id"));
            ListView list = adminList();
            list.load();
            print(user.getString("name") + " model tab", list);
            // Switches to the second tab page, printed as the app tab.
            list.tabSelect("tabap", "tabpageap2");
            print(user.getString("name") + " app tab", list);
        }

        RequestContext.get().setCurrUserId(admin.getLong("id"));
        ListView list = adminList();
        // The filter is added to the show parameter before load so that it is in place when the
        // rows are read.
        list.getFormShowParameter().getListFilterParameter().getQFilters().add(new QFilter("usersname", "like", "%李%"));
        list.load();
        print("filter usersname like 李", list);

        list = adminList();
        list.load();
        // Selects M1's row by its id; distribute then shows the assign form, which is the first
        // shown form.
        list.getBillList().selectRows(m1.getLong("id"));
        list.itemClick("toolbarap", "distribute");
        FormShowParameter assign = list.getShownForms().get(0);
        System.out.println("distribute: form=" + assign.getFormId() + ", caption=" + assign.getCaption() + ", params=" + assign.getCustomParams());
        // With the selection cleared, distribute is clicked again, and the "distribute" close
        // callback is fired with TRUE as if the dialog had returned, so the notifications show
        // what the plugin reports.
        list.getBillList().clearSelection();
        list.itemClick("toolbarap", "distribute");
        list.closedCallBack("distribute", Boolean.TRUE);
        System.out.println("distribute on none, then closed: notes=" + list.getNotifications());

        DynamicObject role = save("epbs_dataperm_role", "number", "DR01", "name", "销售数据", "enable", "1");
        // The same enabled role is assigned two users in users mode, then the group in group mode.
        assignRole(role, false, zhang, li);
        assignRole(role, true, group);
    }

    /**
     * Builds a new view over the epbs_model_admin list for each call, so a selection or shown form
     * from an earlier run is not reused.
     */
    private static ListView adminList() {
        return new ListView(listParam("bos_list", "epbs_model_admin", "epbs"), new ModelManagerPlugin());
    }

    private static void print(String title, ListView list) {
        BillList billList = list.getBillList();
        System.out.println(title + ": count=" + billList.getDataCount());
        billList.getRows().forEach(row -> System.out.println("    " + row));
    }

    /**
     * isGroup picks the toolbar item, the entry and the field; picked are users or groups to
     * match.
     */
    private static void assignRole(DynamicObject role, boolean isGroup, DynamicObject... picked) {
        String job = isGroup ? "user groups" : "users";
        FormView view = roleForm(role, isGroup);
        System.out.println(job + ": opened=" + view.preOpen() + ", caption=" + view.getFormShowParameter().getCaption()
                + ", message=" + view.getCancelMessage());
        view.load();
        // Only users mode tries the data role F7; its shown forms are cleared afterwards so that
        // get(0) below returns the users F7 rather than the role list.
        if (!isGroup) {
            ListShowParameter roleF7 = view.f7Select("datarole", 0);
            FormShowParameter shown = view.getShownForms().get(0);
            System.out.println("data role F7: standard list=" + roleF7 + ", shown=" + ((ListShowParameter) shown).getBillFormId()
                    + ", callback=" + shown.getCloseCallBack().getActionId() + ", filters=" + ((ListShowParameter) shown).getListFilterParameter().getQFilters());
            view.getShownForms().clear();
        }
        view.itemClick("toolbarap", isGroup ? "baritem_gp_add" : "baritem_add");
        ListShowParameter f7 = (ListShowParameter) view.getShownForms().get(0);
        System.out.println(job + " F7: list=" + f7.getBillFormId() + ", filters=" + f7.getListFilterParameter().getQFilters());
        // Passes the picked ids to the "closeCallBack_add" callback as the F7 selection.
        view.closedCallBack("closeCallBack_add", selected(Arrays.stream(picked).map(o -> o.getLong("id")).toArray()));
        view.itemClick("toolbarap", "baritem_save");
        System.out.println(job + " saved: notes=" + view.getNotifications() + ", log=" + DataStore.rows("bos_log_operation").stream()
                .map(log -> log.getString("opname") + " " + log.getString("opdescription")).collect(Collectors.toList()));
        // A new form loaded from storage shows only what the save persisted.
        view = roleForm(role, isGroup);
        view.load();
        String entry = isGroup ? "user_gp_entry" : "user_entry";
        String field = isGroup ? "usergp" : "user";
        System.out.println(job + " reopened: rows=" + view.getModel().getEntryEntity(entry).stream()
                .map(r -> r.getDynamicObject(field).getString("name")).collect(Collectors.toList()));
    }

    /**
     * The form learns the role and the mode only from the "datarole" and "isGroup" custom params.
     */
    private static FormView roleForm(DynamicObject role, boolean isGroup) {
        FormShowParameter p = param("epbs_datarole_assuser", "epbs");
        p.setCustomParam("datarole", role.getLong("id"));
        p.setCustomParam("isGroup", isGroup);
        return new FormView(p, new EpbsDataPermRoleAssUser());
    }
}
