/*
 * Exercises the shared form-plugin layer behind the group form and the entry-entity picker against
 * an in-memory host: the licence check on open, the function-permission check on button clicks,
 * the model F7 filter, operation logging, Excel export, seeding a new group from its parent, and
 * the picker's return data. setUp resets the store and logs in one user. It then registers the
 * epbs app, two models and an admin row for the first model only, and maps the group form's export
 * button to the "export" permission item. Each test opens a view, drives it with clicks or direct
 * plugin calls, and asserts on what the view records: errors, client actions, return data and
 * closed state.
 */
package kd.epm.epbs.formplugin;

import static kd.epm.epbs.example.BaseLayerExample.exportButtonPlugin;
import static kd.epm.epbs.example.Host.login;
import static kd.epm.epbs.example.Host.param;
import static kd.epm.epbs.example.Host.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.OperationMsgUtil;

class BaseLayerTest {
    /**
     * Model M1, tied to app epbs and administered by the user; the group helper puts it into each
     * view's model field.
     */
    private DynamicObject model;
    /**
     * Id returned by login; admin, permission and group-membership rows refer to it.
     */
    private long user;

    @BeforeEach
    void setUp() {
        // Reset first so rows saved by another test, such as a permission grant, cannot change
        // this test's outcome.
        DataStore.reset();
        user = login("number", "u1");
        save("bos_app", "number", "epbs");
        model = save("epbs_model", "number", "M1", "srcappnum", "epbs");
        save("epbs_model", "number", "M2");
        // Only M1 gets an admin row, so M2 never shows up in the model F7 filter.
        save("epbs_model_admin", "model", model.getLong("id"), "user", user, "admintype", "1");
        // Mapping from the export button of epbs_group to the "export" permission item, which the
        // click test depends on.
        save("epbs_funcpermitem", "formid", "epbs_group", "btnkey", "btn_export", "permitem", "export");
    }

    /**
     * The app id passed here decides whether the click permission check applies; the model is set
     * after load so the view already has a data model to receive it.
     */
    private FormView group(String appId, AbstractBaseFormPlugin plugin) {
        FormView view = new FormView(param("epbs_group", appId), plugin);
        view.load();
        view.getModel().setValue("model", model);
        return view;
    }

    @Test
    void licenceServiceRefusesTheOpen() {
        // setUp grants no licence, so preOpen is expected to cancel the open and leave the licence
        // refusal message on the view.
        FormView view = new FormView(param("epbs_group", "epbs"), new EpbsGroupFormPlugin());
        assertFalse(view.preOpen());
        assertEquals("应用“epbs”的表单“epbs_group”未获得许可。", view.getCancelMessage());
    }

    @Test
    void clickNeedsThePermissionItemExceptInEbAndCm() {
        // Under app epbs a click without a grant fails with a single error naming the "export"
        // item, while eb and cm pass with no grant at all.
        FormView view = group("epbs", exportButtonPlugin());
        assertFalse(view.click("btn_export"));
        assertEquals(Collections.singletonList("无“export”的功能权限。"), view.getErrors());
        assertTrue(group("eb", exportButtonPlugin()).click("btn_export"));
        assertTrue(group("cm", exportButtonPlugin()).click("btn_export"));
        // Grant scoped to M1, the model currently in the view; the same view's click then
        // succeeds, so the check is made on each click rather than once at open.
        save("epbs_userfuncperm", "user", user, "permitem", "export", "model", model.getLong("id"));
        assertTrue(view.click("btn_export"));
    }

    @Test
    void modelF7ShowsOnlyTheUsersModels() {
        // M3 is administered through a user group that contains the user and belongs to app emr,
        // so the filter must include models reached through group membership and from other apps.
        long userGroup = save("bos_usergroup", "number", "g").getLong("id");
        save("bos_usergroupstaff", "usergroup", userGroup, "user", user);
        long m3 = save("epbs_model", "number", "M3", "srcappnum", "emr").getLong("id");
        save("epbs_model_admin", "model", m3, "user", userGroup, "admintype", "1");
        // Reads the first QFilter the plugin puts on the model F7 list.
        QFilter filter = group("epbs", new EpbsGroupFormPlugin()).f7Select("model", 0).getListFilterParameter().getQFilters().get(0);
        // Property and compare operator must together read "id in", an id-membership filter.
        assertEquals("id in", filter.getProperty() + " " + filter.getCP());
        assertEquals(new HashSet<>(Arrays.asList(model.getLong("id"), m3)), filter.getValue());
    }

    @Test
    void writeLogStoresAppEntityOperationAndModel() {
        EpbsGroupFormPlugin plugin = new EpbsGroupFormPlugin();
        group("epbs", plugin);
        // Called directly on a loaded view, so the log row is expected to take the app, the form,
        // the operation name, the status and the model from that view.
        plugin.writeLog(OperationTypeEnum.SAVE, OperationMsgUtil.getSucStatus());
        DynamicObject log = DataStore.rows("bos_log_operation").get(0);
        // Joins the five stored values with "|" so one assertion covers them: app number, entity,
        // operation name, status text and M1's id.
        assertEquals("epbs|epbs_group|保存|成功|" + model.getLong("id"), log.getDynamicObject("bizapp").getString("number") + "|"
                + log.getString("bizobj") + "|" + log.getString("opname") + "|" + log.getString("opdescription") + "|" + log.getLong("model"));
    }

    @Test
    void exportWritesAnXlsxAndSendsItForDownload() throws Exception {
        // One group under M1; the export is expected to put its number in the second row, first
        // cell of the sheet.
        save("epbs_group", "number", "G1", "name", "总部", "model", model);
        save("epbs_userfuncperm", "user", user, "permitem", "export", "model", 0L);
        AbstractBaseFormPlugin plugin = new EpbsGroupFormPlugin();
        FormView view = group("epbs", plugin);
        // With an empty filter array the export is expected to produce no client action, so
        // nothing is downloaded.
        plugin.exportData("epbs_group", new QFilter[0], "分组", null, "epbs_group", "export");
        assertTrue(view.getClientActions().isEmpty());
        // Filtering on M1 yields a "download" action whose first argument is read as a local file
        // path.
        plugin.exportData("epbs_group", new QFilter("model", "=", model.getLong("id")).toArray(), "分组", null, "epbs_group", "export");
        String url = (String) view.getClientActions().get("download").get(0);
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(url))) {
            assertEquals("G1", book.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
        }
    }

    @Test
    void newGroupTakesItsParentAndOpensUnchanged() {
        DynamicObject parent = save("epbs_group", "number", "G1");
        FormShowParameter p = param("epbs_group", "epbs");
        // The parent group's id goes in as a long custom parameter named "parent".
        p.setCustomParam("parent", parent.getLong("id"));
        FormView view = new FormView(p, new EpbsGroupFormPlugin());
        view.load();
        assertEquals("G1", ((DynamicObject) view.getModel().getValue("parent")).getString("number"));
        // Filling the parent during load must not count as a user change.
        assertFalse(view.getModel().getDataChanged());
    }

    /**
     * multi is an Object so tests can pass a Boolean or a String and see which one switches
     * multi-select on.
     */
    private static FormView entryF7(Object multi, List<Map<String, Object>> dataList) {
        FormShowParameter p = param("epbs_entryentity_f7", "epbs");
        p.setCustomParam("isMultiSelect", multi);
        p.setCustomParam("dataList", dataList);
        FormView view = new FormView(p, new EpbsEntryEntityF7FormPlugin());
        view.load();
        return view;
    }

    @Test
    void entryF7FillsRowsAndReturnsTheSelectedOnes() {
        Map<String, Object> a = new HashMap<>();
        a.put("number", "A");
        // A map and a null element both become rows, giving two rows.
        FormView view = entryF7(true, Arrays.asList(a, null));
        assertEquals(2, view.getModel().getEntryEntity("entryentity").size());
        // A Boolean true for isMultiSelect sets "ismul" on the grid.
        assertEquals(true, ((EntryGrid) view.getControl("entryentity")).getCustomProperties().get("ismul"));
        ((EntryGrid) view.getControl("entryentity")).selectRows(0);
        // OK returns the maps of the selected rows (here only row 0) and closes the form.
        view.click("btnok");
        assertEquals("A", ((List<Map<String, Object>>) view.getReturnData()).get(0).get("number"));
        assertTrue(view.isClosed());
    }

    @Test
    void entryF7WithoutDataOrSelectionReturnsNothing() {
        // The String "true" leaves "ismul" unset and a null dataList gives no rows.
        FormView view = entryF7("true", null);
        assertEquals(0, view.getModel().getEntryEntity("entryentity").size());
        assertEquals(null, ((EntryGrid) view.getControl("entryentity")).getCustomProperties().get("ismul"));
        view.click("btnok");
        // With no rows selected the return data is an empty list, not null.
        assertEquals(Collections.emptyList(), view.getReturnData());
    }
}
