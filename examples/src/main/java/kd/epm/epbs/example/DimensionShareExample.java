/*
 * Edits a dimension's base-data object and saves it, then shares members from one tree to another
 * through the member share form, printing stored rows and OLAP state after each step. seed clears
 * DataStore and OlapServer and rebuilds the same fixture, so main calls it twice to give the share
 * part a fresh start after the save part. The static fields hold the seeded rows that member,
 * openDimension and openShare read, so seed must run before any of them. member derives level and
 * longnumber from its parent, and memberId finds members by that longnumber.
 */
package kd.epm.epbs.example;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.olap.OlapServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.manage.f7.SelectedBaseData;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.TreeBuilderUtils;
import kd.epm.epbs.formplugin.model.DimensionEditPlugin;
import kd.epm.epbs.formplugin.model.MemberShareFormPlugin;

/**
 * A dimension opened for edit and saved, then members shared under another member.
 */
public class DimensionShareExample extends Host {
    /**
     * Set by seed and read by the helpers below; each call to seed replaces them.
     */
    public static DynamicObject model;
    public static DynamicObject dimension;
    public static DynamicObject group;
    public static DynamicObject view;
    public static DynamicObject bdOther;

    /** A model with an Entity dimension, its view group and default view, members Entity > A > A1, Entity > B > B1; no permission on A. */
    public static void seed() {
        DataStore.reset();
        OlapServer.reset();
        long user = login("number", "u1", "name", "张三");
        model = save("epbs_model", "number", "M1", "name", "模型一", "srcappnum", "epbs");
        save("epbs_bizmodel", "number", "BM1", "model", model.getLong("id"), "cubenumber", "CUBE1");
        OlapServer.createCube("CUBE1");
        // Two dimension types use the member tree entity, but only the type "1" one is attached to
        // the dimension.
        DynamicObject entityType = save("epbs_dimtype", "type", "1", "membertreemodel", "epbs_membertree", "isshowview", true);
        save("epbs_dimtype", "type", "3", "membertreemodel", "epbs_membertree", "isshowview", true);
        DynamicObject bd = save("epbs_basedataobject", "number", "BD1", "name", "部门", "entitynumber", "bd_customer");
        // BD1 is the dimension's base-data object at seed time, and BD2 is the one picked in the
        // F7, so the save moves basedataid from BD1 to BD2.
        bdOther = save("epbs_basedataobject", "number", "BD2", "name", "客户", "entitynumber", "bd_customer");
        save("bd_customer", "number", "C01", "name", "客户一");
        save("bd_customer", "number", "C02", "name", "客户二");
        dimension = save("epbs_dimension", "number", "Entity", "shortnumber", "E", "name", "组织", "model", model,
                "dtypeid", entityType, "type", "1", "basedataid", bd);
        // The view group is flagged for consolidation and is the parent of the default view V1;
        // openShare passes this group's id as "parent".
        group = save("epbs_struct_view", "number", "VG", "name", "视图组", "model", model, "dimension", dimension.getLong("id"),
                "isgroup", true, "isconsolidation", true);
        view = save("epbs_struct_view", "number", "V1", "name", "默认视图", "model", model, "dimension", dimension.getLong("id"),
                "parent", group.getLong("id"), "isdefault", true);
        // dseq values 1 to 5 follow creation order: Entity, A, A1, B, B1.
        DynamicObject root = member("Entity", null, 1);
        DynamicObject a = member("A", root, 2);
        DynamicObject a1 = member("A1", a, 3);
        DynamicObject b = member("B", root, 4);
        DynamicObject b1 = member("B1", b, 5);
        // Every member except A gets a permission row for the user, which the disabled tag in the
        // tree prints can reflect.
        for (DynamicObject permitted : new DynamicObject[]{root, a1, b, b1}) {
            save("epbs_memberperm", "model", model, "dimension", dimension, "member", permitted.getLong("id"), "user", user);
        }
    }

    public static DynamicObject member(String number, DynamicObject parent, int dseq) {
        // A root gets parent 0, level 1 and its own number as longnumber; a child adds one level
        // and appends "!" and its number, so A1 under A is level 3 with Entity!A!A1. Every member
        // is stored as a leaf with reftype "1" and refmember 0.
        return save("epbs_membertree", "number", number, "name", number, "model", model, "dimension", dimension, "view", view,
                "parent", parent == null ? 0L : parent.getLong("id"), "level", parent == null ? 1 : parent.getInt("level") + 1,
                "longnumber", parent == null ? number : parent.getString("longnumber") + "!" + number,
                "dseq", dseq, "isleaf", true, "reftype", "1", "refmember", 0L);
    }

    public static long memberId(String longNumber) {
        // Every longnumber in this fixture is distinct, so the lookup by longnumber picks out one
        // member.
        return QueryServiceHelper.queryOne("epbs_membertree", "id", new QFilter("longnumber", "=", longNumber).toArray()).getLong("id");
    }

    public static FormView openDimension() {
        FormShowParameter p = param("epbs_dimension", "epbs");
        // EDIT status together with the stored dimension's pk opens that dimension, and the first
        // print shows its enabled states.
        p.setStatus(OperationStatus.EDIT);
        p.setPkId(dimension.getLong("id"));
        FormView view = new FormView(p, new DimensionEditPlugin());
        view.load();
        return view;
    }

    public static FormView openShare(long dimensionId, long viewId) {
        FormShowParameter p = param("epbs_membershare", "epbs");
        p.setCustomParam("modelId", model.getLong("id"));
        p.setCustomParam("dimensionId", dimensionId);
        p.setCustomParam("viewId", viewId);
        p.setCustomParam("parent", group.getLong("id"));
        FormView share = new FormView(p, new MemberShareFormPlugin());
        share.load();
        return share;
    }

    public static void main(String[] args) {
        seed();
        FormView dim = openDimension();
        System.out.println("open for edit: locked=" + dim.getEnabled() + ", basedataid visible=" + dim.getVisible().get("basedataid"));
        System.out.println("basedata F7: lookup list shown=" + (dim.f7Select("basedataid", 0) != null)
                + ", dialog=" + last(dim.getShownForms()).getFormId());
        SelectedBaseData picked = new SelectedBaseData();
        picked.setId(bdOther.getLong("id"));
        picked.setName(bdOther.getString("name"));
        // Simulates the F7 dialog's return as a map from the picked id, as a string, to its
        // SelectedBaseData, under the "baseobjectf7" key.
        dim.closedCallBack("baseobjectf7", Collections.singletonMap(String.valueOf(picked.getId()), picked));
        System.out.println("picked: basedataid=" + ((DynamicObject) dim.getModel().getValue("basedataid")).getString("number"));
        dim.doOperation("save");
        // Reloaded from storage so the basedata, modifier and modifytime values come from the
        // save.
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(dimension.getLong("id"), "epbs_dimension");
        System.out.println("saved: basedata=" + saved.getDynamicObject("basedataid").getString("number") + ", modifier=" + saved.get("modifier_id")
                + ", modifytime set=" + (saved.getDate("modifytime") != null));
        System.out.println("consolidation schemes: " + DataStore.rows("epbs_consolidation").stream()
                .map(r -> r.getString("number") + "@" + r.getDynamicObject("view").getString("name")).collect(Collectors.toList()));
        // The last shown form is printed as the member-sync job, followed by the longnumbers
        // stored at that point.
        FormShowParameter job = last(dim.getShownForms());
        System.out.println("member-sync job: " + job.getFormId() + " \"" + job.getCaption() + "\", members now=" + QueryServiceHelper.query("epbs_membertree", "longnumber", null).stream()
                .map(r -> r.getString("longnumber")).collect(Collectors.toList()));
        System.out.println("returned=" + dim.getReturnData() + ", closed=" + dim.isClosed());

        // Reseeding resets the stores and the cube, so the share steps see the original fixture
        // without the dimension save's effects.
        seed();
        FormView refused = new FormView(param("epbs_membershare", "epbs"), new MemberShareFormPlugin());
        System.out.println("licence: opened=" + refused.preOpen() + ", message=" + refused.getCancelMessage() + " (the rest starts behind it)");
        FormView share = openShare(dimension.getLong("id"), view.getLong("id"));
        System.out.println("source tree: " + nodes(share.getControl("treeleft")));
        // B is checked in the source tree; the checked-node count shows whether the check cascaded
        // to B1.
        share.treeNodeCheck("treeleft", String.valueOf(memberId("Entity!B")), true);
        System.out.println("checked (cascade): " + ((TreeView) share.getControl("treeleft")).getTreeState().getCheckedNodeIds().size() + " nodes");
        // A1 is selected in the target tree as the node that btnadd moves the checked members
        // under.
        share.treeNodeClick("treeright", String.valueOf(memberId("Entity!A!A1")));
        share.click("btnadd");
        System.out.println("target tree after move: " + nodes(share.getControl("treeright")));
        share.click("btnok");
        // Shared rows are found by reftype "2" and printed with their refmember values.
        System.out.println("saved shared members: " + QueryServiceHelper.query("epbs_membertree", "longnumber,refmember,dseq",
                new QFilter("reftype", "=", "2").toArray()).stream().map(r -> r.getString("longnumber") + "(ref " + r.getLong("refmember") + ")")
                .collect(Collectors.toList()));
        // A1's isleaf is read after members were shared under it, and the cube's share parents are
        // printed for both B and B1.
        System.out.println("A1 isleaf=" + QueryServiceHelper.queryOne("epbs_membertree", "isleaf",
                new QFilter("longnumber", "=", "Entity!A!A1").toArray()).getBoolean("isleaf") + ", OLAP shares of B=" 
                + OlapServer.getCube("CUBE1").getShareParents("Entity", "B") + ", of B1=" + OlapServer.getCube("CUBE1").getShareParents("Entity", "B1")
                + ", closed=" + share.isClosed() + ", errors=" + share.getErrors());
    }

    /**
     * Walks the tree from its cached root and lists each node's text, tagging disabled nodes.
     */
    private static List<String> nodes(TreeView tree) {
        List<String> texts = new ArrayList<>();
        TreeBuilderUtils.iterator(AbstractTreeBuilder.getRootWithCache(tree), n -> texts.add(n.getText() + (n.isDisabled() ? "[disabled]" : "")));
        return texts;
    }
}
