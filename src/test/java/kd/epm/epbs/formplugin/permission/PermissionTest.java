/*
 * Tests the model-administrator list plug-in, the open checks of ModelAdminAssignHelper and the
 * data-role user and group assignment form. setUp rebuilds an in-memory store of three users, one
 * user group, two apps, three models and their admin rows, then makes the super user current
 * through the per-thread RequestContext. Tests switch that user to compare what each one sees and
 * may open. adminList builds the admin list with extra filters and loads it, and roleForm opens
 * the assignment form for one role, with preOpen run before load as on a real open.
 */
package kd.epm.epbs.formplugin.permission;

import static kd.epm.epbs.example.Host.column;
import static kd.epm.epbs.example.Host.listParam;
import static kd.epm.epbs.example.Host.login;
import static kd.epm.epbs.example.Host.param;
import static kd.epm.epbs.example.Host.save;
import static kd.epm.epbs.example.Host.selected;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.epm.epbs.formplugin.permission.admin.ModelAdminAssignHelper;
import kd.epm.epbs.formplugin.permission.admin.ModelManagerPlugin;
import kd.epm.epbs.formplugin.permission.data.EpbsDataPermRoleAssUser;

class PermissionTest {
    /**
     * Ids of rows saved in setUp, kept so tests can switch user, select rows and compare ids.
     */
    private long admin;
    private long zhang;
    private long m1;
    private long emr;

    @BeforeEach
    void setUp() {
        DataStore.reset();
        // admin is the only super user; setUp ends by making admin the current user.
        admin = save("bos_user", "number", "admin", "name", "管理员", "issuperuser", true).getLong("id");
        zhang = save("bos_user", "number", "zs", "name", "张三").getLong("id");
        long li = save("bos_user", "number", "ls", "name", "李四").getLong("id");
        long group = save("bos_usergroup", "number", "g", "name", "财务组").getLong("id");
        save("bos_app", "number", "epbs");
        emr = save("bos_app", "number", "emr", "name", "模型平台").getLong("id");
        // M1 and M2 come from app emr and M3 from eb, so an epbs or emr list and an eb list see
        // different models; shownumber (S1, S2, S3) is what the list shows as number.
        m1 = save("epbs_model", "number", "M1", "shownumber", "S1", "name", "模型一", "srcappnum", "emr", "creator", admin).getLong("id");
        long m2 = save("epbs_model", "number", "M2", "shownumber", "S2", "name", "模型二", "srcappnum", "emr").getLong("id");
        save("epbs_model", "number", "M3", "shownumber", "S3", "name", "模型三", "srcappnum", "eb");
        // Admin type "1" rows tie users or a group to a model; the type "2" row stores the emr app
        // id in its model column, making zhang an admin of that app.
        save("epbs_model_admin", "model", m1, "usertype", "user", "user", zhang, "admintype", "1");
        save("epbs_model_admin", "model", m1, "usertype", "usergroup", "user", group, "admintype", "1");
        save("epbs_model_admin", "model", m2, "usertype", "user", "user", li, "admintype", "1");
        save("epbs_model_admin", "model", emr, "usertype", "user", "user", zhang, "admintype", "2");
        RequestContext.get().setCurrUserId(admin);
    }

    /**
     * The filters are added to the parameter before the view is built and loaded, so the plug-in
     * sees them as user filters.
     */
    private static ListView adminList(String appId, QFilter... filters) {
        ListShowParameter p = listParam("bos_list", "epbs_model_admin", appId);
        p.getListFilterParameter().getQFilters().addAll(Arrays.asList(filters));
        ListView view = new ListView(p, new ModelManagerPlugin());
        view.load();
        return view;
    }

    @Test
    void adminListPerTabWithNamesAndDistribute() {
        // Even with this extra type "2" row on M1, the first tab still lists each of S1 and S2
        // once.
        save("epbs_model_admin", "model", m1, "usertype", "user", "user", admin, "admintype", "2");
        ListView view = adminList("epbs");
        // For app epbs the tabs are left untouched (null), while other apps set them hidden.
        assertNull(view.getVisible().get("tabap"));
        assertEquals(Arrays.asList("S1", "S2"), column(view, "number"));
        // usersname joins a model's user and group names with ";", so M1 gives "张三;财务组".
        assertEquals(Arrays.asList("张三;财务组", "李四"), column(view, "usersname"));
        assertEquals(Arrays.asList("number", "name", "appnums", "usersname", "creatorname"),
                view.getBillList().getRows().get(0).keySet().stream().collect(Collectors.toList()));
        assertEquals(2, view.getBillList().getDataCount());
        // The second tab lists apps instead of models; only emr has an app-level admin row.
        view.tabSelect("tabap", "tabpageap2");
        assertEquals(Collections.singletonList("emr"), column(view, "number"));

        // Distribute on the emr row opens the assign form with the app name in the caption, admin
        // type "2" and the app id as modelId.
        view.getBillList().selectRows(emr);
        view.itemClick("toolbarap", "distribute");
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("epbs_modeladmin_assign", shown.getFormId());
        assertEquals("应用管理 - 模型平台", shown.getCaption());
        assertEquals("2", shown.getCustomParam("adminType"));
        assertEquals(emr, (long) shown.getCustomParam("modelId"));
        // After the close callback a second distribute finds no selected row and only prompts, as
        // the single notification shows.
        view.closedCallBack("distribute", null);
        view.itemClick("toolbarap", "distribute");
        assertEquals(Collections.singletonList("请选择一条记录进行管理员指定。"), view.getNotifications());

        // As zhang, who is not a super user, only S1, the model he administers, is listed, and the
        // data count agrees.
        RequestContext.get().setCurrUserId(zhang);
        view = adminList("epbs");
        assertEquals(Collections.singletonList("S1"), column(view, "number"));
        assertEquals(1, view.getBillList().getDataCount());
    }

    @Test
    void openValidation() {
        RequestContext.get().setCurrUserId(zhang);
        // preOpen is run on a fresh view built from a loaded list's parameter, so the open check
        // is tested on its own.
        ListView view = new ListView(adminList("epbs").getFormShowParameter(), new ModelManagerPlugin());
        assertFalse(view.preOpen());
        assertTrue(view.getCancelMessage().contains("许可"));

        // After this login the refusal changes from the license message to the no-admin-rights
        // message.
        login("number", "x");
        view = new ListView(adminList("epbs").getFormShowParameter(), new ModelManagerPlugin());
        assertFalse(view.preOpen());
        assertEquals("当前用户无体系管理员或业务管理员权限，无法进行操作。", view.getCancelMessage());
        RequestContext.get().setCurrUserId(admin);
        view = new ListView(adminList("emr").getFormShowParameter(), new ModelManagerPlugin());
        assertFalse(view.preOpen());
        assertTrue(view.getCancelMessage().contains("许可"));

        // For an app with no models, validateModelAdmin refuses and cancels the open; once zhang
        // is a type "1" admin of a model from app cm, it allows it.
        RequestContext.get().setCurrUserId(zhang);
        PreOpenFormEventArgs cm = new PreOpenFormEventArgs(param("epbs_x", "cm"));
        assertFalse(ModelAdminAssignHelper.validateModelAdmin(cm));
        assertTrue(cm.isCancel());
        save("epbs_model_admin", "model", save("epbs_model", "number", "C1", "srcappnum", "cm").getLong("id"),
                "usertype", "user", "user", zhang, "admintype", "1");
        cm = new PreOpenFormEventArgs(param("epbs_x", "cm"));
        assertTrue(ModelAdminAssignHelper.validateModelAdmin(cm));
        assertFalse(cm.isCancel());
    }

    @Test
    void usersAndGroupsOfDataRole() {
        // enable "1" is a string here, which the role form accepts as an enabled role.
        long role = save("epbs_dataperm_role", "number", "DR", "enable", "1").getLong("id");
        FormView view = roleForm(role, false);
        assertEquals("数据角色分配用户", view.getFormShowParameter().getCaption());
        // The add callback puts zhang into the entry before the add button is tested.
        view.closedCallBack("closeCallBack_add", selected(zhang));
        // The add button opens a bos_user F7 whose first filter carries a collection of two
        // values.
        view.itemClick("toolbarap", "baritem_add");
        ListShowParameter f7 = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("bos_user", f7.getBillFormId());
        assertEquals(2, ((java.util.Collection<?>) f7.getListFilterParameter().getQFilters().get(0).getValue()).size());
        // Save reports success and logs the role number in the operation description.
        view.itemClick("toolbarap", "baritem_save");
        assertEquals(Collections.singletonList("保存成功。"), view.getNotifications());
        assertEquals("数据角色“DR”分配成功。", DataStore.rows("bos_log_operation").get(0).getString("opdescription"));

        // The group form of the same role keeps its own entry; reopening it shows the saved group,
        // and reopening the user form shows zhang was saved too.
        FormView groups = roleForm(role, true);
        groups.closedCallBack("closeCallBack_add", selected(DataStore.rows("bos_usergroup").get(0).getLong("id")));
        groups.itemClick("toolbarap", "baritem_save");
        assertEquals(1, roleForm(role, true).getModel().getEntryEntity("user_gp_entry").size());
        view = roleForm(role, false);
        assertEquals(zhang, view.getModel().getEntryEntity("user_entry").get(0).getLong("user_id"));

        // The role F7 returns null and shows a list instead; choosing DR2, which has no users,
        // through its callback empties the user entry.
        assertNull(view.f7Select("datarole", 0));
        assertEquals("datarolef7", view.getShownForms().get(0).getCloseCallBack().getActionId());
        view.closedCallBack("datarolef7", selected(save("epbs_dataperm_role", "number", "DR2").getLong("id")));
        assertTrue(view.getModel().getEntryEntity("user_entry").isEmpty());
    }

    @Test
    void saveWithoutDataRoleOnlyTips() {
        // No datarole custom param is set, so save only tips and nothing is written to
        // epbs_datarole_user.
        FormView view = new FormView(param("epbs_datarole_assuser", "epbs"), new EpbsDataPermRoleAssUser());
        view.load();
        view.closedCallBack("closeCallBack_add", selected(zhang));
        view.itemClick("toolbarap", "baritem_save");
        assertEquals(Collections.singletonList("请选择数据角色。"), view.getNotifications());
        assertTrue(DataStore.rows("epbs_datarole_user").isEmpty());
    }

    @Test
    void setFilterRewritesNumberUsersNameCreatorAndApps() {
        // Filters on number, usersname and creatorname are rewritten onto stored fields: number
        // matches shownumber S2, usersname matches user or group names, and creatorname matches
        // the creator's name.
        assertEquals(Collections.singletonList("S2"), column(adminList("epbs", new QFilter("number", "=", "S2")), "number"));
        assertEquals(Collections.singletonList("S2"), column(adminList("epbs", new QFilter("usersname", "like", "%李%")), "number"));
        assertEquals(Collections.singletonList("S1"), column(adminList("epbs", new QFilter("creatorname", "=", "管理员")), "number"));
        // Filters that match nothing on creatorname and appnums do not drop emr from the app tab.
        ListView apps = adminList("epbs", new QFilter("creatorname", "=", "x"), new QFilter("appnums", "=", "x"));
        apps.tabSelect("tabap", "tabpageap2");
        assertEquals(Collections.singletonList("emr"), column(apps, "number"));

        // As zhang, a name filter can only narrow his own models, so 李 on M2 gives nothing and 财务
        // matches the group on S1.
        RequestContext.get().setCurrUserId(zhang);
        assertTrue(column(adminList("epbs", new QFilter("usersname", "like", "%李%")), "number").isEmpty());
        assertEquals(Collections.singletonList("S1"), column(adminList("epbs", new QFilter("usersname", "like", "%财务%")), "number"));
    }

    @Test
    void otherAppsHideTheTabsAndListTheirOwnModels() {
        // For app eb the tabs are hidden and only its own model S3 is listed.
        ListView eb = adminList("eb");
        assertEquals(Boolean.FALSE, eb.getVisible().get("tabap"));
        assertEquals(Collections.singletonList("S3"), column(eb, "number"));
    }

    @Test
    void epdmAdminOnlyForItsListsAndAdmins() {
        ListShowParameter roles = new ListShowParameter();
        roles.setBillFormId("epbs_dataperm_role");
        // The data-role list is refused until admin has a type "2" row for app epdm; the model
        // list is refused even then.
        assertFalse(ModelAdminAssignHelper.validateEpdmAdmin(new PreOpenFormEventArgs(roles)));
        save("epbs_model_admin", "model", save("bos_app", "number", "epdm").getLong("id"), "usertype", "user", "user", admin, "admintype", "2");
        assertTrue(ModelAdminAssignHelper.validateEpdmAdmin(new PreOpenFormEventArgs(roles)));
        roles.setBillFormId("epbs_model");
        assertFalse(ModelAdminAssignHelper.validateEpdmAdmin(new PreOpenFormEventArgs(roles)));
    }

    /**
     * The isGroup custom param chooses between the user entry and the group entry of the same
     * role.
     */
    private static FormView roleForm(long role, boolean isGroup) {
        FormShowParameter p = param("epbs_datarole_assuser", "epbs");
        p.setCustomParam("datarole", role);
        p.setCustomParam("isGroup", isGroup);
        FormView view = new FormView(p, new EpbsDataPermRoleAssUser());
        view.preOpen();
        view.load();
        return view;
    }
}
