/*
 * Edits which users, or which user groups, are assigned to a single data role. The custom
 * "isGroup" parameter is read at open time and at every later step. It sets the caption and which
 * info panel is visible, and it decides whether work goes to user_entry with field user or to
 * user_gp_entry with field usergp. Picking a role reloads the grid from stored assignments, and
 * the add buttons open multi-select lists whose closed callback appends rows. Save replaces the
 * role's stored assignments of that type with the grid contents inside one transaction, then
 * writes an operation log.
 */
package kd.epm.epbs.formplugin.permission.data;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.permission.assign.DataRoleAssignUserOrUserGpService;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.ModelUserTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.member.f7.BosListF7Utils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epbs.formplugin.permission.data.f7.DataRoleF7Helper;

/**
 * 功能说明： 数据角色分配用户、用户组给定数据角色
 *
 */
public class EpbsDataPermRoleAssUser extends AbstractBaseFormPlugin implements BeforeF7SelectListener {

    /**
     * Item keys compared against in itemClick; the three toolbars registered below are where these
     * buttons live.
     */
    private static final String BARITEM_ADD = "baritem_add";
    private static final String BARITEM_GP_ADD = "baritem_gp_add";
    private static final String BARITEM_SAVE = "baritem_save";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(
                "toolbarap",
                "toolbar_ass"        ,
                "toolbar_gp_ass");
        // Hooking the role field lets beforeF7Select swap the standard lookup for the data-role
        // selector.
        BasedataEdit datarole = (BasedataEdit) this.getControl("datarole");
        datarole.addBeforeF7SelectListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter formShowParameter = e.getFormShowParameter();
        Object isGroup = formShowParameter.getCustomParam("isGroup");
        // A missing parameter falls through to the user caption; a non-Boolean value would fail
        // this cast.
        if (isGroup != null && ((Boolean) isGroup).booleanValue()) {
            formShowParameter.setCaption(ResManager.loadKDString("数据角色分配用户组", "EpbsDataPermRoleAssUser_1", "epm-epbs-formplugin", new Object[0]));
        } else {
            formShowParameter.setCaption(ResManager.loadKDString("数据角色分配用户", "EpbsDataPermRoleAssUser_2", "epm-epbs-formplugin", new Object[0]));
        }
        super.preOpenForm(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        boolean isGroup = isGroup();
        // Exactly one of the two panels is visible, matching the grid that initUserList and save
        // operate on.
        this.getView().setVisible(!isGroup, new String[]{"usrinfo"});
        this.getView().setVisible(isGroup, new String[]{"usrgrpinfo"});
        // 预设值，根据前端页面参数设值
        Object datarole = this.getView().getFormShowParameter().getCustomParam("datarole");
        if (datarole != null) {
            this.getModel().setValue("datarole", datarole);
        }
        // Called directly so the grid is rebuilt even when no role was preset, in which case it is
        // simply left empty.
        initUserList();
    }

    private boolean isGroup() {
        Object isGroup = this.getView().getFormShowParameter().getCustomParam("isGroup");
        return isGroup != null && (Boolean) isGroup;
    }

    /**
     * 初始化加载角色用户列表
     */
    private void initUserList() {
        String entity = "user_entry";
        String usertype = "user";
        if (isGroup()) {
            entity = "user_gp_entry";
            usertype = "usergp";
        }
        // Clearing first means a reload shows only stored assignments, so rows added but not saved
        // are discarded whenever the role changes.
        this.getModel().deleteEntryData(entity);
        DynamicObject datarole = (DynamicObject) this.getModel().getValue("datarole");
        if (datarole != null) {
            // The "user" column of each record holds either a user id or a group id, depending on
            // the type passed here.
            DynamicObjectCollection dynamicObjects = new DataRoleAssignUserOrUserGpService().getHistoryAssignRecords(Collections.singleton(datarole.getLong("id")), usertype.equals("user")? ModelUserTypeEnum.USER : ModelUserTypeEnum.USERGROUP);
            if (!dynamicObjects.isEmpty()) {
                IDataModel dataModel = this.getModel();
                // Rows are created in one batch and paired by index, so three records fill
                // rows[0], rows[1] and rows[2] in record order.
                int[] rows = this.getModel().batchCreateNewEntryRow(entity, dynamicObjects.size());
                for (int i = 0; i < dynamicObjects.size(); i++) {
                    dataModel.setValue(usertype, dynamicObjects.get(i).getLong("user"), rows[i]);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("datarole".equals(name)) {
            initUserList();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (BARITEM_ADD.equals(itemKey)) {
            // 加载用户列表
            Set<Long> users = getUserData();
            ListShowParameter lsp = getUserF7ListShowParameter(users);
            lsp.setCloseCallBack(new CloseCallBack(this, "closeCallBack_add"));
            this.getView().showForm(lsp);
        } else if (BARITEM_GP_ADD.equals(itemKey)) {
            Set<Long> users = getUserGpData();
            ListShowParameter lsp = BosListF7Utils.createListShowParameter("bos_usergroup", true,  new CloseCallBack(this, "closeCallBack_add"));
            // Groups already present are filtered out of the list; the same callback key is
            // reused, and closedCallBack tells users from groups via isGroup.
            lsp.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", users));
            lsp.setHasRight(true);
            this.getView().showForm(lsp);
        } else if (BARITEM_SAVE.equals(itemKey)) {
            DynamicObject datarole = (DynamicObject) this.getModel().getValue("datarole");
            // Save stops here without touching stored data when no role is chosen.
            if (datarole == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择数据角色。", "EpbsDataPermRoleAssUser_5", "epm-epbs-formplugin", new Object[0]));
                return;
            }
            String entity = "user_entry";
            String usertype;
            if (isGroup()) {
                entity = "user_gp_entry";
                usertype = "usergp";
            } else {
                usertype = "user";
            }

            ModelUserTypeEnum userTypeEnum = usertype.equals("user") ? ModelUserTypeEnum.USER : ModelUserTypeEnum.USERGROUP;
            this.getModel().getEntryEntity(entity);
            // Rows whose value IDUtils.toLong2 turns into 0 are dropped; duplicate ids in the grid
            // are kept as they are.
            List<Long> userIds = this.getModel().getEntryEntity(entity).stream().map(e -> IDUtils.toLong2(e.getDynamicObject(usertype))).filter(e -> e != 0).collect(Collectors.toList());
            // The delete is limited to this role and this user type, so assignments of the other
            // type stay in place.
            QFilter qFilter = new QFilter("role", "=", datarole.getLong("id"));
            QFilter qFilter1 = new QFilter("usertype", "=", userTypeEnum.getType());
            qFilter.and(qFilter1);
            DataRoleAssignUserOrUserGpService service = new DataRoleAssignUserOrUserGpService();
            //事务保证删除旧数据与重新新增的统一性
            TXUtils.required(tx->{
                //删除角色下所有已配置的用户/用户组分配信息
                service.delete(qFilter);
                //将选中的保存对应的角色
                service.assignUserOrUserGpToRole(Collections.singletonMap(datarole.getLong("id"), userIds), null, userTypeEnum);
            });

            // Logged with the role number only after the transaction block returns.
            writeLog(new OperationTypeInfo(userTypeEnum.getType(), userTypeEnum.getDesc()), new MultiLangEnumBridge("数据角色“%s”分配成功。", "EpbsDataPermRoleAssUser_3", "epm-epbs-formplugin",
                    new Object[]{datarole.getString("number")}));
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "EpbsDataPermRoleAssUser_4", "epm-epbs-formplugin", new Object[0]));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A dialog closed without a selection list returns something else and is ignored.
        if (!(returnData instanceof ListSelectedRowCollection)) {
            return;
        }
        ListSelectedRowCollection lsrc = (ListSelectedRowCollection) returnData;
        // Only the first selected row is used, since a data role field holds one value; an empty
        // selection leaves the role unchanged.
        if ("datarolef7".equals(actionId) && CollectionUtils.isNotEmpty(lsrc)) {
            this.getModel().setValue("datarole", lsrc.get(0).getPrimaryKeyValue());
        } else if ("closeCallBack_add".equals(actionId)) {
            // 选择用户后回填
            List<Long> selIdSet = lsrc.stream().map(e -> (Long)e.getPrimaryKeyValue()).collect(Collectors.toList());
            IDataModel dataModel = this.getModel();
            String entity = "user_entry";
            String usertype = "user";
            if (isGroup()) {
                entity = "user_gp_entry";
                usertype = "usergp";
            }
            int[] rows = this.getModel().batchCreateNewEntryRow(entity, selIdSet.size());
            for (int i = 0; i < selIdSet.size(); i++) {
                dataModel.setValue(usertype, selIdSet.get(i), rows[i]);
            }
        }
    }

    /**
     * 构建以F7列表形式选择角色用户的弹窗参数
     */
    public static ListShowParameter getUserF7ListShowParameter(Set<Long> curUserIds) {
        // Static so it can be built without a form instance; the caller's set is changed because
        // the current user is added to it.
        ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_user", true, 0);
        if(curUserIds == null) {
            // A null set is replaced so the current user can still be excluded.
            curUserIds = new HashSet<>(16);
        }
        curUserIds.add(RequestContext.get().getCurrUserId());
        List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
        // Besides excluding the given ids, users with usertype "6" are left out, and only enabled,
        // non-forbidden users are listed.
        QFilter qFilter = new QFilter("id", "not in", curUserIds)
                .and("usertype", "!=", "6")
                .and("enable", "=", "1")
                .and("isforbidden", "=", "0");
        qFilters.add(qFilter);
        // A new filter parameter wrapping the same filter list is set back on the list parameter.
        lsp.setListFilterParameter(new ListFilterParameter(qFilters, null));
        // The flag is added only for administrators and left unset otherwise.
        if (PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
            lsp.setCustomParam("isOrgBaseAdmin", true);
        }
        //设置用户类型为全部
        lsp.setCustomParam("externalUserType", "all");
        return lsp;
    }

    /** 获取当前界面已经选择的用户id */
    protected Set<Long> getUserData(){
        DynamicObjectCollection datas = this.getModel().getEntryEntity("user_entry");
        // Reads the id behind each row's user field; an empty grid gives an empty set, which the
        // "not in" filter then treats as excluding nothing.
        return datas.stream().map(e -> (Long)e.get("user_id")).collect(Collectors.toSet());
    }

    /** 获取当前界面已经选择的用户组id */
    protected Set<Long> getUserGpData(){
        DynamicObjectCollection datas = this.getModel().getEntryEntity("user_gp_entry");
        // Same as getUserData but for the group grid, feeding the "not in" filter of the group
        // list.
        return datas.stream().map(e -> (Long)e.get("usergp_id")).collect(Collectors.toSet());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // A click cancels the standard lookup and opens the data-role selector, passing the
        // current role id, or null when none is set. Its result comes back to closedCallBack under
        // "datarolef7".
        if (beforeF7SelectEvent.getSourceMethod().equals("click")) {
            beforeF7SelectEvent.setCancel(true);
            DynamicObject datarole = (DynamicObject) this.getModel().getValue("datarole");
            Object[] pkIds = datarole == null ? null : new Object[]{datarole.get("id")};
            DataRoleF7Helper.openSelectDataRoleF7Page(this, pkIds, false);
        } else {
            // 数据角色F7选择过滤
            beforeF7SelectEvent.getCustomQFilters().add(DataRoleF7Helper.getDataPermRoleF7QFilter());
        }
    }
}
