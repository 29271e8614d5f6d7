/*
 * Drives the group tree shown to the left of a bill list. The tree is built from the entity
 * returned by getGroupEntityId, with a parentless builder when that entity's longnumber property
 * is not persisted. The add and edit buttons open the group form modally, and the delete button
 * asks for confirmation first. Closing that form or a successful delete rebuilds the tree through
 * refresh, while clicking a tree node clears and reloads the list "billlistap". Deletion takes two
 * steps: delGroupBefore stores the selected id as the confirm box's custom value, and
 * confirmCallBack parses it back and passes it to delGroup.
 */
package kd.epm.epbs.formplugin;

import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.NoParentDynamicTreeBuilder;
import kd.epm.epbs.common.tree.TreePropEnum;
import kd.epm.epbs.common.util.FormShowParameterUtil;
import kd.epm.epbs.common.util.OperationResultUtil;
import kd.epm.epbs.formplugin.treelist.AbstractLeftTreeF7Plugin;
import kd.epm.epbs.formplugin.treelist.IGroupTreePlugin;

public class EpbsGroupBaseDataLeftTreePlugin extends AbstractLeftTreeF7Plugin<DynamicTreeContext> implements IGroupTreePlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These registrations are what route the three buttons to click() and the toolbar items to
        // itemClick().
        this.addClickListeners("btn_add", "btn_edit", "btn_del");
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String groupEntityId = this.getGroupEntityId();
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(groupEntityId);
        Label labelAp = this.getView().getControl("labelap");
        // The label shows the localized display name of the group entity, not a fixed caption.
        labelAp.setText(dataEntityType.getDisplayName().getLocaleValue());
    }

    @Override
    protected AbstractTreeBuilder getTreeBuilder(DynamicTreeContext context) {
        BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(this.getGroupEntityId());
        DynamicProperty property = dataEntityType.getProperty("longnumber");
        // If longnumber is not persisted, the entity keeps no hierarchy path, so the tree is built
        // flat. This must match getDynamicTreeContext, which leaves out the parent field in the
        // same case.
        if (property.isDbIgnore()) {
            return new NoParentDynamicTreeBuilder(context);
        }
        return super.getTreeBuilder(context);
    }

    @Override
    protected DynamicTreeContext getDynamicTreeContext() {
        String groupEntityId = this.getGroupEntityId();
        DynamicTreeContext dynamicTreeContext = new DynamicTreeContext(groupEntityId);
        BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(groupEntityId);
        DynamicProperty property = dataEntityType.getProperty("longnumber");
        // In the flat case the root node is hidden, and the tree is told to click its first child
        // so that a group starts out selected.
        if (property.isDbIgnore()) {
            dynamicTreeContext.setSelectFields("id,number,name");
            dynamicTreeContext.addTreeBooleanProp(false, new TreePropEnum[]{TreePropEnum.TREEVIEW_RootVisible});
            dynamicTreeContext.setClickFirstChild(true);
        } else {
            // The parent field is selected here because the hierarchical builder needs it to nest
            // nodes.
            dynamicTreeContext.setSelectFields("id,number,parent,name");
        }
        // Nodes are sorted by creation time and labelled by name rather than number.
        dynamicTreeContext.setOrderby("createtime");
        dynamicTreeContext.setShowTypeEnum(ShowTypeEnum.NAME);
        return dynamicTreeContext;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("bar_refresh".equals(itemKey)) {
            this.refresh();
        }
    }

    protected void refresh() {
        // Only the tree is rebuilt here; the bill list is reloaded separately by refreshList when
        // a node is clicked.
        this.initTree();
    }

    protected void refreshList() {
        BillList billList = this.getControl("billlistap");
        // Clearing the selection first keeps rows selected under the previous group from carrying
        // over into the reloaded list.
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_add".equals(key)) {
            this.addGroup();
        } else if ("btn_edit".equals(key)) {
            this.editGroup();
        } else if ("btn_del".equals(key)) {
            this.delGroupBefore();
        }
    }

    public void addGroup() {
        // The close callback id "btn_add" is how closedCallBack knows to rebuild the tree once the
        // modal closes.
        BillShowParameter param = FormShowParameterUtil.getBaseFormShowParameter(this.getView(), this.getGroupEntityId(), ShowType.Modal, "", new CloseCallBack(this, "btn_add"), this.getView().getPageId(), null);
        param.setStatus(OperationStatus.ADDNEW);
        param.setBillStatus(BillOperationStatus.ADDNEW);
        // EpbsGroupFormPlugin reads this "parent" value in afterBindData to prefill the new
        // group's parent. The current group id is passed even when it is 0.
        param.setCustomParam("parent", this.getGroupId());
        this.getView().showForm(param);
    }

    public void editGroup() {
        long groupId = this.getGroupId();
        // A group id of 0 means no group is selected, so nothing opens.
        if (groupId != 0L) {
            BillShowParameter param = FormShowParameterUtil.getBaseFormShowParameter(this.getView(), this.getGroupEntityId(), ShowType.Modal, "", new CloseCallBack(this, "btn_edit"), this.getView().getPageId(), null);
            param.setStatus(OperationStatus.EDIT);
            param.setBillStatus(BillOperationStatus.EDIT);
            param.setPkId(groupId);
            this.getView().showForm(param);
        }

    }

    public void delGroupBefore() {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btn_del", this);
        long groupId = this.getGroupId();
        if (groupId != 0) {
            // The id travels with the dialog as a string because the choice arrives later, in
            // confirmCallBack, which parses it back. The "btn_del" callback id set above selects
            // that branch.
            this.getView().showConfirm(ResManager.loadKDString("确认要删除选中的数据吗？", "EpbsGroupBaseDataLeftTreePlugin_3", "epm-epbs-formplugin", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, confirmCallBacks, null, String.valueOf(groupId));
        }
    }

    public void delGroup(long groupId) {
        if (groupId != 0L) {
            //删除单据
            OperationResult operationResult = OperationServiceHelper.executeOperate("delete", this.getGroupEntityId(), new Object[]{groupId}, OperateOption.create());
            if (operationResult.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "EpbsGroupBaseDataLeftTreePlugin_1", "epm-epbs-formplugin", new Object[0]));
                this.refresh();
            } else {
                // On failure the operation result is shown with "删除" (delete) as the operation
                // title, and the tree is left as it was.
                OperationResultUtil.showOperationResult(this.getView(), operationResult, ResManager.loadKDString("删除", "EpbsGroupBaseDataLeftTreePlugin_2", "epm-epbs-formplugin", new Object[0]));

            }

        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Either Yes or OK counts as confirmation; any other answer does nothing.
        if (evt.getResult() == MessageBoxResult.Yes || evt.getResult() == MessageBoxResult.OK) {
            String callBackId = evt.getCallBackId();
            if ("btn_del".equals(callBackId)) {
                // The custom value is always a number here, because delGroupBefore set it with
                // String.valueOf(groupId).
                this.delGroup(Long.parseLong(evt.getCustomVaule()));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Both add and edit only rebuild the tree when their modal form closes; the bill list is
        // not reloaded here.
        if ("btn_add".equals(actionId)) {
            this.refresh();
        } else if ("btn_edit".equals(actionId)) {
            this.refresh();
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        super.treeNodeClick(evt);
        // The base class handles the node change first, so the list reloads for the newly selected
        // group.
        this.refreshList();
    }
}
