/*
 * Backs the edit form for a model field whose data type can be dimension, enum or base data, and
 * keeps the reference selections, flags and entry rows in step with that type. When the form
 * opens, beforeBindData copies the stored field's reference, views, base-data rows and flags into
 * the controls. It also disables the controls the service names and records that in the page
 * cache. As the user picks a dimension, enum, base data or data type, propertyChanged keeps the
 * reference id, view list and view JSON in step, while beforeF7Select limits each lookup to the
 * current model. On save, beforeDoOperation validates the number; for an existing field whose
 * controls were locked, it cancels the normal save and runs it as a background job whose close
 * callback closes the form, using a save action that subclasses supply.
 */
package kd.epm.epbs.formplugin.model.field;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.business.model.field.entity.FieldManageBean;
import kd.epm.epbs.business.model.field.service.FieldManageService;
import kd.epm.epbs.business.model.field.service.FieldManageSyncSaveAction;
import kd.epm.epbs.business.model.field.task.ModelFieldManageEditSaveTask;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.ModelFieldDataTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.RelationFieldBaseDatasBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.CommonServiceHelper;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epbs.formplugin.model.ViewTreeF7SelectListener;

/**
 * 维度字段管理
 */
public abstract class FieldManageFormPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener {

    /**
     * Page cache key. beforeBindData stores "1" under it when the service returns controls to
     * disable, and beforeDoOperation reads it to send saves of existing fields through the
     * background job.
     */
    private static String BIZMODEL_HAS_REF_KEY = "bizModel_hasRef_key";

    /**
     * Created lazily by getFieldManageService for this form's model; code reading the field
     * directly can see null before that getter is first called.
     */
    protected FieldManageService fieldManageService;

    /**
     * The plugin itself filters the enum and dimension lookups. The view lookup gets its own
     * listener, built with the dimension id read from the model at registration time; that
     * listener is not rebuilt here when the dimension later changes.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //枚举、维度
        EpbsControlUtils.addF7SelectListener(this.getView(), this, FieldManageService.ENUM_KEY, FieldManageService.DIM_KEY);
        //视图
        EpbsControlUtils.addF7SelectListener(this.getView(), new ViewTreeF7SelectListener(this, IDUtils.toLong2(this.getModel().getValue(FieldManageService.DIM_KEY))), FieldManageService.DIM_VIEWS_KEY);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The opening form passes the owning model id as custom parameter modelId, and it becomes
        // the new record's model reference.
        this.getModel().setValue("model", this.getFormCustomParam("modelId"));
    }

    /**
     * Builds the service on the first call for this form's model id and returns the same instance
     * afterwards.
     */
    public FieldManageService getFieldManageService() {
        if (Objects.isNull(fieldManageService)) {
            fieldManageService = new FieldManageService(this.getModelId());
        }
        return fieldManageService;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Stays true unless the loaded field is base-data typed. When true, basedataid is cleared
        // after loading; when false, the panel and OK button are disabled instead.
        boolean isRmDB = true;
        boolean isCopy = D.x(this.getView().getFormShowParameter().getCustomParam("iscopy"));
        // Saved records and copies are filled from the stored entity; a plain new record skips
        // this block and keeps its defaults.
        if (this.getView().getFormShowParameter().getStatus() != OperationStatus.ADDNEW || isCopy) {
            FieldManageBean fieldManageBean = FieldManageService.fromDynamicObject(this.getModel().getDataEntity());
            if (fieldManageBean.getDataType() == ModelFieldDataTypeEnum.DIMENSION) {
                this.getModel().setValue(FieldManageService.DIM_KEY, fieldManageBean.getRefId());
                // View ids are set as an array because the views control holds several values.
                this.getModel().setValue(FieldManageService.DIM_VIEWS_KEY, fieldManageBean.getViewIds().toArray());
            } else if (fieldManageBean.getDataType() == ModelFieldDataTypeEnum.ENUMTP) {
                this.getModel().setValue(FieldManageService.ENUM_KEY, fieldManageBean.getRefId());
            } else if (fieldManageBean.getDataType() == ModelFieldDataTypeEnum.BASEDATA) {
                isRmDB = false;
                this.getModel().setValue("basedataid", fieldManageBean.getRefId());
                if (CollectionUtils.isNotEmpty(fieldManageBean.getBaseDatas())) {
                    for (RelationFieldBaseDatasBean baseData : fieldManageBean.getBaseDatas()) {
                        // Each stored base-data relation is appended as a new entry row in the
                        // bean's order; existing rows are not cleared first.
                        int rowIndex = this.getModel().createNewEntryRow(FieldManageService.BASEDATAS_KEY);
                        this.getModel().setValue("bdvalue", baseData.getBdValue(), rowIndex);
                        this.getModel().setValue("bdobjectid", baseData.getBdObjectId(), rowIndex);
                        this.getModel().setValue("bdiscustom", baseData.getBdIsCustom(), rowIndex);
                        this.getModel().setValue("bdenableflag", baseData.getBdEnableFlag(), rowIndex);
                    }
                }
            }
            // The four flags are restored for every data type, after the type-specific values.
            this.getModel().setValue(FieldManageService.IS_MUSTINPUT_KEY, fieldManageBean.isMustInput());
            this.getModel().setValue(FieldManageService.IS_DYNAMIC_CALC_KEY, fieldManageBean.isDynamicCalc());
            this.getModel().setValue(FieldManageService.IS_METRIC_KEY, fieldManageBean.isMetric());
            this.getModel().setValue(FieldManageService.IS_METRIC_DYNAMIC_CALC_KEY, fieldManageBean.isMetricDynamicCalc());

            if (isRmDB) {
                this.getModel().setValue("basedataid", null);
            } else {
                // Base-data fields open read-only: the flexpanelap panel and btnok are disabled.
                getView().setEnable(false, "flexpanelap", "btnok");
            }
        }
        // 设置不可编辑
        ModelFieldDataTypeEnum dataType = ModelFieldDataTypeEnum.getByCode(this.getModel().getDataEntity().getString(FieldManageService.DATATYPE_KEY));

        // Only saved records are checked for locked controls; the service chooses the keys from
        // the record id and data type.
        if (this.getView().getFormShowParameter().getStatus() != OperationStatus.ADDNEW) {
            List<String> keys = this.getFieldManageService().getDisableEditControl(this.getModel().getDataEntity().getLong("id"), dataType);
            // A non-empty key list marks the field as referenced for the rest of the page's life,
            // which later routes its save through executeTask.
            if (!keys.isEmpty()) {
                this.getPageCache().put(BIZMODEL_HAS_REF_KEY, "1");
                this.getView().setEnable(false, keys.toArray(new String[0]));
            }
        }

        // A copy is saved as a new record. Setting createtype to "0" turns on the duplicate-number
        // check at save, and the number gets a suffix, e.g. F001 becomes F001Copy. The changed
        // flag is left set so the save checks run.
        if (isCopy) {
            this.getModel().setValue("createtype", "0");
            this.getModel().setValue("number", this.getModel().getValue("number") + "Copy");
        } else {
            // Clearing the changed flag means loading values during binding does not count as an
            // edit, so the save checks below are skipped unless the user changes something.
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // All checks run only when the model reports changes; an unchanged form goes straight to
        // the normal operation.
        boolean dataChanged = this.getModel().getDataChanged();
        if (dataChanged) {
            String number = (String) this.getModel().getValue("number");
            // If the helper rejects the number, its message is shown and the operation is
            // cancelled.
            try {
                //校验字段编码
                BizModelServiceHelper.checkFieldNumber(true, number);
            } catch (KDBizException kdsBizException) {
                this.getView().showTipNotification(kdsBizException.getMessage());
                args.setCancel(true);
                return;
            }

            //编码重复检查
            if ("0".equals(this.getValue("createtype"))) {
                QFilter qFilterNumber = new QFilter("model", "=", this.getModelId());
                if (NumberRuleUtils.checkIfRepeat((BaseView) this.getView(), qFilterNumber)) {
                    args.setCancel(true);
                    return;
                }
            }

            ModelFieldDataTypeEnum dataTypeEnum = ModelFieldDataTypeEnum.getByCode((String) this.getValue("datatype"));
            // For data types that support metric dynamic calc, the plain dynamic-calc flag is
            // overwritten with the metric one before saving. requireNonNull throws if the datatype
            // code maps to no enum value.
            if (Objects.requireNonNull(dataTypeEnum).isSupportMetricDynamicCalc()) {
                this.getModel().setValue(FieldManageService.IS_DYNAMIC_CALC_KEY, this.getModel().getValue(FieldManageService.IS_METRIC_DYNAMIC_CALC_KEY));
            }

            long id = this.getModel().getDataEntity().getLong("id");
            // An existing record (id above zero) whose controls were locked at bind time is not
            // saved here: the operation is cancelled and the save runs as a background job. New
            // records and unlocked ones use the normal save.
            if (id > 0 && StringUtils.isNotEmpty(this.getPageCache().get(BIZMODEL_HAS_REF_KEY))) {
                args.setCancel(true);
                executeTask();
            }
        }

    }

    /**
     * 以后台任务执行保存
     */
    protected void executeTask() {
        // The job receives the model id and the subclass's save action as serialized bytes, and
        // runs ModelFieldManageEditSaveTask. Its dialog reports back to closedCallBack under the
        // action id "executeTask", which must match the check there.
        RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
        realTimeJobBuilder
                .setShowClose(true)
                .setJobTitle(OperationTypeEnum.SAVE.getNameString())
                .addCustomParams("modelId", this.getModelId())
                .addCustomParams("fieldservice", ObjectSerialUtil.toByteSerialized(getSaveAction()))
                .setTaskClassName(ModelFieldManageEditSaveTask.class.getName());
        realTimeJobBuilder.showForm(getView(), new CloseCallBack(this, "executeTask"));
    }

    /**
     * 保存时定制业务处理action
     */
    protected abstract FieldManageSyncSaveAction getSaveAction();

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (event.getActionId().equals("executeTask")) {
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            // A null or empty return map is ignored and the form stays open.
            if (MapUtils.isNotEmpty(returnData)) {
                // When the job result arrives, the parent receives "suc", the changed flag is
                // cleared, and then this form closes.
                RealTimeJobBuilder.closeCallBack(this, event.getActionId(), returnData, jobResult -> {
                    this.getView().returnDataToParent("suc");
                    this.getView().getModel().setDataChanged(false);
                    this.getView().close();
                });
            }
        }
    }

    /**
     * 视图取默认的
     */
    public void formatDimView() {
        DynamicObject dy = (DynamicObject) this.getModel().getValue(FieldManageService.DIM_KEY);
        // Views are cleared first, so clearing the dimension leaves no views left over from the
        // previous one.
        this.getModel().setValue(FieldManageService.DIM_VIEWS_KEY, null);
        if (dy == null) {
            return;
        }
        EpbsModelCache epbsCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(this.getModelId());
        DimensionBean dimBean = epbsCache.getDimensionById(dy.getLong("id"));
        // The dimension type decides whether the views control is shown. Either way, the
        // dimension's default view becomes the only selected view.
        getView().setVisible(dimBean.getDimType().isShowView(), FieldManageService.DIM_VIEWS_KEY);
        this.getModel().setValue(FieldManageService.DIM_VIEWS_KEY, new Long[]{epbsCache.getDefaultView(dimBean.getId()).getId()});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Dimension, enum and base data all write the same reference id field, so whichever was
        // changed last wins.
        if (e.getProperty().getName().equals(FieldManageService.DIM_KEY)
                || e.getProperty().getName().equals(FieldManageService.ENUM_KEY)
                || e.getProperty().getName().equals("basedataid")) {
            // Only the first change-set entry is read.
            Long refId = IDUtils.toLong2(e.getChangeSet()[0].getNewValue());
            this.getModel().setValue(FieldManageService.REF_ID_KEY, refId);
            if (e.getProperty().getName().equals(FieldManageService.DIM_KEY)) {
                //如果是维度，重置视图为默认视图
                formatDimView();
            }
        } else if (e.getProperty().getName().equals(FieldManageService.DIM_VIEWS_KEY)) {
            // The view JSON is blanked and then rebuilt from the panel only when views are set, so
            // clearing the views leaves an empty string.
            this.getModel().setValue(FieldManageService.JSON_KEY, "");
            if (e.getChangeSet()[0].getNewValue() != null) {
                this.getModel().setValue(FieldManageService.JSON_KEY, FieldManageService.genJsonStrFromPanel(this.getModel().getDataEntity()));
            }
        } else if (e.getProperty().getName().equals(FieldManageService.DATATYPE_KEY)) {
            // Switching the data type applies the service's initial property values for the new
            // type, then removes every base-data entry row.
            Map<String, Object> map = FieldManageService.getDataTypeInitPropValue(ModelFieldDataTypeEnum.getByCode(e.getChangeSet()[0].getNewValue().toString()));
            map.forEach((key, value) -> this.getModel().setValue(key, value));

            //切换类型删除引用子表
            this.getModel().deleteEntryData(FieldManageService.BASEDATAS_KEY);
        } else if (e.getProperty().getName().equals(FieldManageService.IS_METRIC_KEY) && !D.x(e.getChangeSet()[0].getNewValue())) {
            //非指标，重置指标动态计算
            this.getModel().setValue(FieldManageService.IS_METRIC_DYNAMIC_CALC_KEY, false);
        }
    }

    /**
     * 维度：排除路线和来源类型
     */
    private QFilter getDimQf() {
        // Limits the lookup to this model's dimensions, excluding the Route and From dimension
        // types.
        return new QFilter("model", "=", this.getModelId())
                .and("dtypeid.type", "<>", DimTypeEnum.Route.getValue())
                .and("dtypeid.type", "<>", DimTypeEnum.From.getValue());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        if (FieldManageService.ENUM_KEY.equals(e.getProperty().getName())) {
            // Enum candidates are limited to this model.
            e.addCustomQFilter(new QFilter("model", "=", this.getModelId()));
        } else if (FieldManageService.DIM_KEY.equals(e.getProperty().getName())) {
            e.addCustomQFilter(this.getDimQf());
        } else if (FieldManageService.DIM_VIEWS_KEY.equals(e.getProperty().getName())) {
            // Views require a chosen dimension. Without one, a tip is shown and the lookup is
            // cancelled; otherwise only that dimension's views are offered.
            Long dimId = IDUtils.toLong2(this.getModel().getValue(FieldManageService.DIM_KEY));
            if (IDUtils.isNull(dimId)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择维度。", "FieldManageFormPlugin_1", "epm-epbs-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            e.addCustomQFilter(new QFilter("dimension_id", "=", dimId));
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        CommonServiceHelper.cloneGetEntityTypeEventArgs(e);
    }

}
