/*
 * Drives the dimension edit form: it locks key fields in edit mode, shows the base-data field only
 * for some dimension types, and fills in audit fields before each operation. After a successful
 * save it creates consolidation schemes for the matching structure views. The base-data F7 lookup
 * is replaced by a single-select dialog, whose result closedCallBack writes back to the field.
 * Before an operation on an existing record, cacheChangedBaseDataId stores a page-cache flag
 * saying whether the base-data id changed. After the save, memberRefBdUpdateSync reads that flag
 * and either starts a member sync job, whose callback closes the page, or closes the page at once.
 */
package kd.epm.epbs.formplugin.model;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.business.bd.manage.f7.BaseDataF7Parameter;
import kd.epm.epbs.business.bd.manage.f7.NewBaseDataF7Utils;
import kd.epm.epbs.business.bd.manage.f7.SelectedBaseData;
import kd.epm.epbs.business.model.dimension.ConsolidationServiceHelper;
import kd.epm.epbs.business.model.member.task.BaseDataMemberTask;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

/**
 * Edit-form plugin for dimension records that also listens for F7 selections on the base-data
 * field.
 */
public class DimensionEditPlugin extends AbstractBasePlugIn  implements BeforeF7SelectListener, IMetaDataEntity {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering this plugin as the listener routes basedataid lookups through
        // beforeF7Select.
        EpbsControlUtils.addF7SelectListener(this.getView(), this, "basedataid");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if(status.equals(OperationStatus.EDIT)){
           // When an existing dimension is opened for editing, its number and short number cannot
           // be changed.
           getView().setEnable(false,"number","shortnumber");
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if(status.equals(OperationStatus.EDIT)){
            // Once the data has loaded in edit mode, the dimension type fields are locked as well.
            getView().setEnable(false,"number","shortnumber","dtypeid","type");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String type = (String) getModel().getValue("type");
        // 基础资料字段不设为必录
        DynamicObject data = QueryServiceHelper.queryOne(getMetaDataEntity(getView(),"epbs_dimension"),
                "basedataid.id as basedataiddata,dtypeid.id as dtypeiddata",
                new QFilter("id","=",getModel().getValue("id")).toArray());
        // For a record that is not yet stored, the query finds no row, so data is null and the
        // field stays hidden. Otherwise the field shows only when the stored dimension type is
        // Entity, Account or Custom.
        getView().setVisible(data != null && isShowBaseDataControl(data.getLong("dtypeiddata")),"basedataid");
        FieldEdit basedataControl = (FieldEdit) this.getControl("basedataid");
        // The mandatory flag is cleared whether or not the field is visible.
        basedataControl.setMustInput(false);
        if(data != null){
            // Stored ids are copied back into the model, replacing whatever values were bound.
            getModel().setValue("basedataid",data.get("basedataiddata"));
            getModel().setValue("dtypeid",data.get("dtypeiddata"));
        }
    }

    /**
     * Resolves the dimension type from the type cache and returns true only for the Entity,
     * Account and Custom kinds.
     */
    protected boolean isShowBaseDataControl(Long dimTypeId) {
        DimTypeBean dimTypeBean = DimTypeCacheHelper.get().getDimTypeById(dimTypeId);
        // 实体 科目 自定义
        return dimTypeBean.getDimTypeEnum() == DimTypeEnum.Entity ||
                dimTypeBean.getDimTypeEnum() == DimTypeEnum.Account ||
                dimTypeBean.getDimTypeEnum() == DimTypeEnum.Custom;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // A new record gets all four audit fields from the current user and time. Other statuses
        // update only the modifier fields and compute the base-data change flag, so the flag is
        // only set for records that already exist.
        if (status.equals(OperationStatus.ADDNEW)){
            getView().getModel().setValue("creator", Long.parseLong(RequestContext.get().getUserId()));
            getView().getModel().setValue("createtime",TimeServiceHelper.now());
            getView().getModel().setValue("modifier", Long.parseLong(RequestContext.get().getUserId()));
            getView().getModel().setValue("modifytime",TimeServiceHelper.now());
        }else {
            getView().getModel().setValue("modifier", Long.parseLong(RequestContext.get().getUserId()));
            getView().getModel().setValue("modifytime",TimeServiceHelper.now());
            cacheChangedBaseDataId();
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Success needs both a non-null result and a passing validation. The ids are the saved
        // primary keys, and they are null when the operation failed.
        boolean issuccess=e.getOperationResult()!=null&&e.getOperationResult().getValidateResult().isSuccess();
        List<Object> ids=issuccess?e.getOperationResult().getSuccessPkIds():null;
        // Only a successful Save triggers consolidation and closing. Other operations leave the
        // form open.
        if(e.getSource() instanceof Save && issuccess){
            // 创建合并方案
            Long modelId = (Long)getModel().getValue("model_id");
            EpbsModelCache modelCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(modelId);

            // Picks the views that are both consolidation and group views and belong to any of the
            // saved dimensions.
            QFilter qFilter =  new QFilter("isconsolidation","=",true).and("isgroup","=",true)
                    .and("dimension","in",ids);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_struct_view"),"id",qFilter.toArray());
            for (DynamicObject viewObj : dynamicObjects) {
                // Creates one consolidation scheme per matching view id.
                ConsolidationServiceHelper.createConsolidation(modelCache,viewObj.getLong("id"));
            }

            // 检查基础资料后，进行下一步关闭
            if (!memberRefBdUpdateSync(modelCache)) {
                // The page closes here only when no sync job was started. Otherwise the job's
                // close callback calls closePage.
                closePage();
            }
        }
    }

    protected void closePage() {
        // Invalidates the cached model so later readers reload it, then returns a one-element list
        // with this dimension id to the parent view.
        EpbsModelCacheHelper.invalidateModelKeyById(IDUtils.toLong2(getModel().getValue("model_id")));

        getView().returnDataToParent(Collections.singletonList(getModel().getValue("id")));
        getView().close();
    }

    protected BaseDataF7Parameter getBaseDataF7Paramter() {
        // Protected hook whose default is a new, unconfigured parameter. beforeF7Select then
        // forces single, mandatory selection on it.
        return new BaseDataF7Parameter();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        if ("basedataid".equals(event.getProperty().getName())) {
            // Lookups that come from these three source methods go through the standard F7
            // handling. Any other source cancels the event and opens the custom dialog instead.
            if ("getLookUpList".equals(event.getSourceMethod())
                    || "setItemByIdFromClient".equals(event.getSourceMethod())
                    || "setItemByNumber".equals(event.getSourceMethod())) {
                return;
            }
            event.setCancel(true);
            BaseDataF7Parameter baseDataF7Paramter = getBaseDataF7Paramter();
            baseDataF7Paramter.setMultiSelect(false);
            baseDataF7Paramter.setMustSelected(true);
            // The action id "baseobjectf7" is the key closedCallBack uses to recognise this
            // dialog's result.
            NewBaseDataF7Utils.openF7(getView(), baseDataF7Paramter, new CloseCallBack(this, "baseobjectf7"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("baseobjectf7".equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            // A null result leaves the field unchanged, and so does an empty map.
            if (closedCallBackEvent.getReturnData() != null) {
                Map<String, SelectedBaseData> selectedBaseDataMap = (Map<String, SelectedBaseData>) returnData;
                if (!selectedBaseDataMap.isEmpty()) {
                    // The dialog is opened in single-select mode, so the first map value is taken
                    // as the selection.
                    SelectedBaseData selectedBaseData = selectedBaseDataMap.values().stream().findFirst().get();
                    getModel().setValue("basedataid", selectedBaseData.getId());
                }

            }
        } else if ("baseDataMemberSync".equals(closedCallBackEvent.getActionId())) {
            // Hands the job result to RealTimeJobBuilder, passing closePage as the handler to run
            // with it.
            RealTimeJobBuilder.closeCallBack(this, closedCallBackEvent.getActionId(), (Map) closedCallBackEvent.getReturnData(),
                    jobResult -> closePage());
        }
    }
    /**
     * 基础资料变更时启动成员同步任务
     *
     * @return 是否已启动同步任务
     */
    private boolean memberRefBdUpdateSync(EpbsModelCache modelCache) {
        // The flag is "1" only when cacheChangedBaseDataId found a different id. A missing flag or
        // "0" starts no job.
        if ("1".equals(getView().getPageCache().get("cacheChangedBaseDataId"))) {
            Long dimId = IDUtils.toLong2(getModel().getValue("id"));
            // The job cannot be closed by the user. It receives the model id, the dimension id and
            // that dimension's default view id.
            new RealTimeJobBuilder().setShowClose(false)
                    .setJobTitle(ResManager.loadKDString("基础资料更新", "DimensionManagerListPlugin_29", "epm-epbs-formplugin", new Object[0]))
                    .setTaskClassName(BaseDataMemberTask.class.getName())
                    .addCustomParams("modelId", modelCache.getModel().getId())
                    .addCustomParams("dimensionId", dimId)
                    .addCustomParams("viewId", modelCache.getDefaultView(dimId).getId())
                    .showForm(this, new CloseCallBack(this, "baseDataMemberSync"));
            return true;
        }
        return false;
    }

    /**
     * 缓存基础资料ID是否更改了
     * 判断基础资料ID是否更换为新的
     */
    protected void cacheChangedBaseDataId() {
        Long basedataid = IDUtils.toLong2(getModel().getValue("basedataid"));
        // Zero or negative means no base data is selected. In that case the flag is not written,
        // and any earlier cached value is kept.
        if (basedataid > 0) {
            DynamicObject data = QueryServiceHelper.queryOne(getMetaDataEntity(getView(), "epbs_dimension"),
                    "basedataid.id as basedataiddata,dtypeid.id as dtypeiddata",
                    new QFilter("id", "=", getModel().getValue("id")).toArray());

            // For example, a stored id of 100 against a model value of 200 gives "1", while 100
            // against 100 gives "0".
            getView().getPageCache().put("cacheChangedBaseDataId", basedataid.equals(data.getLong("basedataiddata")) ? "0" : "1");
        }
    }

}
