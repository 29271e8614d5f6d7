/*
 * Tests editing a dimension's basedata and sharing members between structure views, on data seeded
 * by DimensionShareExample. Members live in epbs_membertree and are found by long numbers such as
 * Entity!A!A1. Rows created by sharing carry reftype "2", against "1" for the seeded members. The
 * moved helper opens the share form on the seeded dimension and view, checks one member on the
 * left, focuses a target on the right and presses add without saving. Tests then check the right
 * tree, the errors, the stored rows, the OLAP cube and the operation log.
 */
package kd.epm.epbs.formplugin.model;

import static kd.epm.epbs.example.DimensionShareExample.dimension;
import static kd.epm.epbs.example.DimensionShareExample.group;
import static kd.epm.epbs.example.DimensionShareExample.memberId;
import static kd.epm.epbs.example.DimensionShareExample.model;
import static kd.epm.epbs.example.DimensionShareExample.openDimension;
import static kd.epm.epbs.example.DimensionShareExample.openShare;
import static kd.epm.epbs.example.DimensionShareExample.view;
import static kd.epm.epbs.example.Host.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.olap.OlapServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.manage.f7.SelectedBaseData;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.example.DimensionShareExample;

class DimensionShareTest {

    @BeforeEach
    void setUp() {
        DimensionShareExample.seed();
    }

    private static List<String> longNumbers(String reftype) {
        // Ordered by dseq, so lists follow the member order in the tree.
        return QueryServiceHelper.query("epbs_membertree", "longnumber", new QFilter("reftype", "=", reftype).toArray(), "dseq")
                .stream().map(r -> r.getString("longnumber")).collect(Collectors.toList());
    }

    private static String id(String longNumber) {
        // Tree node ids are member ids as strings.
        return String.valueOf(memberId(longNumber));
    }

    private static FormView moved(String checked, String target) {
        FormView share = openShare(dimension.getLong("id"), view.getLong("id"));
        share.treeNodeCheck("treeleft", id(checked), true);
        share.treeNodeClick("treeright", id(target));
        share.click("btnadd");
        return share;
    }

    @Test
    void editedBasedataIsSavedWithStampsSchemesAndMemberSync() {
        FormView dim = openDimension();
        // number, shortnumber, dtypeid and type are locked on open, while basedataid stays visible
        // and optional.
        assertEquals(Arrays.asList(false, false, false, false), Arrays.asList(dim.getEnabled().get("number"),
                dim.getEnabled().get("shortnumber"), dim.getEnabled().get("dtypeid"), dim.getEnabled().get("type")));
        assertTrue(dim.getVisible().get("basedataid"));
        assertFalse(((FieldEdit) dim.getControl("basedataid")).isMustInput());
        // The F7 on basedataid opens epbs_basedataf7 instead of returning a parameter; its result
        // comes back through the baseobjectf7 callback.
        assertNull(dim.f7Select("basedataid", 0));
        assertEquals("epbs_basedataf7", dim.getShownForms().get(0).getFormId());
        SelectedBaseData picked = new SelectedBaseData();
        picked.setId(DimensionShareExample.bdOther.getLong("id"));
        dim.closedCallBack("baseobjectf7", Collections.singletonMap("1", picked));
        // Saving a changed basedata stores it with modifier and time and adds consolidation scheme
        // VG. It also syncs members, so C01 and C02 follow the five seeded rows at indexes 5 and
        // 6.
        dim.doOperation("save");
        DynamicObject saved = DataStore.find("epbs_dimension", dimension.getLong("id"));
        assertEquals(picked.getId(), saved.get("basedataid_id"));
        assertTrue(saved.getLong("modifier_id") > 0 && saved.getDate("modifytime") != null);
        assertEquals(Collections.singletonList("VG"), DataStore.rows("epbs_consolidation").stream().map(r -> r.getString("number")).collect(Collectors.toList()));
        assertEquals(Arrays.asList("Entity!C01", "Entity!C02"), longNumbers("1").subList(5, 7));
        assertEquals(Collections.singletonList(dimension.getLong("id")), dim.getReturnData());
        assertTrue(dim.isClosed());
    }

    @Test
    void unchangedBasedataClosesWithoutSyncJob() {
        FormView dim = openDimension();
        // Refresh keeps the form open; saving an unchanged basedata shows no form, adds no member
        // rows and closes.
        dim.doOperation("refresh");
        assertFalse(dim.isClosed());
        dim.doOperation("save");
        assertTrue(dim.getShownForms().isEmpty());
        assertEquals(5, longNumbers("1").size());
        assertTrue(dim.isClosed());
    }

    @Test
    void checkedMembersAreSharedUnderTheTarget() {
        FormView share = openShare(dimension.getLong("id"), view.getLong("id"));
        TreeView left = share.getControl("treeleft");
        // A is disabled on the left.
        assertTrue(AbstractTreeBuilder.getRootWithCache(left).getTreeNode(id("Entity!A")).isDisabled());
        // Checking B also checks its child B1, and unchecking B1 clears both.
        share.treeNodeCheck("treeleft", id("Entity!B"), true);
        assertEquals(Arrays.asList(id("Entity!B"), id("Entity!B!B1")), left.getTreeState().getCheckedNodeIds());
        share.treeNodeCheck("treeleft", id("Entity!B!B1"), false);
        assertEquals(Collections.emptyList(), left.getTreeState().getCheckedNodeIds());
        share.treeNodeCheck("treeleft", id("Entity!B"), true);
        share.treeNodeClick("treeright", id("Entity!A!A1"));
        share.click("btnadd");
        TreeNode a1 = AbstractTreeBuilder.getRootWithCache(share.getControl("treeright")).getTreeNode(id("Entity!A!A1"));
        // The shared copy under A1 has "（共享）" added to its text.
        assertEquals("B B （共享）", a1.getChildren().get(0).getText());
        // OK writes the shared B and B1 under A1, clears A1's leaf flag, registers A1 as a share
        // parent of B in CUBE1, and logs one operation.
        share.click("btnok");
        assertEquals(Arrays.asList("Entity!A!A1!B", "Entity!A!A1!B!B1"), longNumbers("2"));
        assertFalse(DataStore.find("epbs_membertree", memberId("Entity!A!A1")).getBoolean("isleaf"));
        assertEquals(Collections.singletonList("A1"), OlapServer.getCube("CUBE1").getShareParents("Entity", "B"));
        assertEquals(1, DataStore.rows("bos_log_operation").size());
        assertTrue(share.isClosed());
        // Sharing A1, which now holds shared copies, under Entity leaves every refmember pointing
        // at a reftype "1" row, never at a copy.
        moved("Entity!A!A1", "Entity").click("btnok");
        assertEquals(Collections.singleton("1"), DataStore.rows("epbs_membertree").stream().filter(r -> r.getLong("refmember") != 0)
                .map(r -> DataStore.find("epbs_membertree", r.getLong("refmember")).getString("reftype")).collect(Collectors.toSet()));
    }

    @Test
    void sameNumberUnderTheTargetIsRefused() {
        // B1 already sits under B, so add is refused with an error naming the number.
        FormView share = moved("Entity!B!B1", "Entity!B");
        assertEquals(Collections.singletonList("在目标节点下已经存在编码为“B1”的成员，不能共享。"), share.getErrors());
        // After B1 is shared under A1, sharing it there again gives the same refusal.
        moved("Entity!B!B1", "Entity!A!A1").click("btnok");
        assertEquals(share.getErrors(), moved("Entity!B!B1", "Entity!A!A1").getErrors());
    }

    @Test
    void onlyTheTopSharedNodeCanBeRemoved() {
        FormView share = moved("Entity!B", "Entity!A!A1");
        // Right-tree ids of shared nodes join the target id and the member ids along the path with
        // "_".
        String top = id("Entity!A!A1") + "_" + id("Entity!B");
        // A node below the top shared node cannot be removed; removing the top one leaves A1 with
        // no children (null).
        share.treeNodeClick("treeright", top + "_" + id("Entity!B!B1"));
        share.click("btnremove");
        assertEquals(Collections.singletonList("上级为共享成员，不可移除当前节点。"), share.getErrors());
        share.treeNodeClick("treeright", top);
        share.click("btnremove");
        assertNull(AbstractTreeBuilder.getRootWithCache(share.getControl("treeright")).getTreeNode(id("Entity!A!A1")).getChildren());
    }

    @Test
    void parentWithoutPermissionIsRefusedOnSave() {
        // Saving a share under A is refused for lack of permission, and no reftype "2" row is
        // written.
        FormView share = moved("Entity!B!B1", "Entity!A");
        share.click("btnok");
        assertEquals(Collections.singletonList("没有成员的管理权限。"), share.getErrors());
        assertTrue(longNumbers("2").isEmpty());
    }

    @Test
    void periodTargetViewIsTheFirstCustomView() {
        // The period dimension needs a dimension type of type "3".
        DynamicObject periodType = QueryServiceHelper.queryOne("epbs_dimtype", "id", new QFilter("type", "=", "3").toArray());
        DynamicObject period = save("epbs_dimension", "number", "Period", "name", "期间", "model", model, "dtypeid", periodType.getLong("id"));
        save("epbs_struct_view", "number", "PVG", "model", model, "dimension", period.getLong("id"), "isgroup", true);
        DynamicObject def = save("epbs_struct_view", "number", "P0", "model", model, "dimension", period.getLong("id"), "parent", group.getLong("id"), "isdefault", true);
        DynamicObject custom = save("epbs_struct_view", "number", "P1", "model", model, "dimension", period.getLong("id"),
                "parent", group.getLong("id"), "periodtype", "5");
        // Opening on the default view P0 selects P1, the only view with a periodtype set, as the
        // target view.
        FormView share = openShare(period.getLong("id"), def.getLong("id"));
        assertEquals(custom.getLong("id"), ((DynamicObject) share.getModel().getValue("tarview")).getLong("id"));
        assertEquals("目标视图只可选明细期间类型为“自定义”的期间视图。", ((FieldEdit) share.getControl("tarview")).getTips().get(0).getContent().getLocaleValue());
        // The target-view F7 filter includes periodtype.
        assertTrue(share.f7Select("tarview", 0).getListFilterParameter().getQFilters().get(0).toString().contains("periodtype"));
    }
}
