/*
 * Backs the form that edits one business data model: a header plus the "dimlist" grid of its
 * fields and dimensions. For a new model the grid is seeded from the business domain's dimension
 * references and, for a union model, from field beans passed in as custom parameters; a stored
 * model is read through loadDimList and setDimRow. On save, buildBizModel and buildDimList turn
 * the form back into records. Every field picker (field library list, field-add form, import form,
 * the fah_ck_fulldimdata list) ends in fieldDddClose with a list of maps keyed by grid property
 * names. Basic-data members live in the page cache under the row id, and checkList,
 * setBaseDataMemberlistInfo and buildDimList read them from there.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.bd.manage.f7.SelectedBaseData;
import kd.epm.epbs.business.bd.manage.f7dy.entity.FieldF7DyInfo;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.business.model.bizmodel.BizModelEnableTask;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.business.model.bizmodel.combination.UnionBizModelField;
import kd.epm.epbs.business.model.bizmodel.combination.UnionModelBean;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErClickRowCache;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErServiceHelper;
import kd.epm.epbs.business.model.bizmodel.er.ModelErRefResponse;
import kd.epm.epbs.business.model.bizmodel.er.RelationViewBaseDatasBean;
import kd.epm.epbs.business.model.field.entity.FieldManageBean;
import kd.epm.epbs.business.model.field.service.FieldManageService;
import kd.epm.epbs.common.bean.BaseModelBean;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.DataSourceTypeEnum;
import kd.epm.epbs.common.enums.ErTableColEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelCreateTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.enums.model.ModelFieldDataTypeEnum;
import kd.epm.epbs.common.member.f7.BosListF7Utils;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.BizModelFieldInfoBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.bean.RelationFieldBaseDatasBean;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CloneHelper;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.FormShowParameterUtil;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract, so it only runs as the base of a concrete form plugin. Whatever form that subclass
 * backs must define the properties read and written here, such as "modeltype", "isextmulti",
 * "dimlist", "priorityvalue" and the "a_" detail fields.
 */
public abstract class BizDataModelFormPlugin extends BizModelFormPlugin implements RowClickEventListener, HyperLinkClickListener, IBizRelationFrom, IRelationFieldInfoFrom, IBizDataModelEnableForm {



    /**
     * Each of these keys is a toolbar item key in itemClick and also a confirm callback id in
     * confirmCallBack. There a Yes answer maps to saveAndEnable(true) or saveAndEnable(false).
     */
    public static final String BTN_ENABLE = "btn_enable";
    public static final String BTN_DISABLE = "btn_disable";
    /**
     * Custom parameter key that hands the current priorityvalue to the priority dialog opened by
     * showPriorityEdit.
     */
    public static final String PRIORITY_CACHE = "priority_cache";

    /**
     * Grid that lists the basic-data members of the selected dimlist row.
     * setBaseDataMemberlistInfo rebuilds it from the page cache on each row change.
     */
    public static final String BASEDATA_ENTRYENTITY = "basedataentryentity";

    /**
     * 联合建模
     */
    public static final String BTN_UNIONMODEL = "btn_unionmodel";

    /**
     * 数据初始化
     */
    public static final String BTN_INITDATA = "btn_initdata";

    /**
     * Returned as is by getDefaultDimTypeList. Arrays.asList gives a fixed-size list, so adding or
     * removing through it throws UnsupportedOperationException.
     */
    public static final List<DimTypeEnum> defaultDimList = Arrays.asList(
            DimTypeEnum.Entity,
            DimTypeEnum.Account,
            DimTypeEnum.Year,
            DimTypeEnum.Period
    );


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar items go to itemClick, and the "priority" control goes to click, which opens the
        // priority editor.
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("priority");
        // Both enum pickers are limited to enums of the current model. The null checks let the
        // same plugin serve forms that lack one of these controls.
        BasedataEdit basedataEdit = this.getControl("a_enum");
        if(basedataEdit!= null){
            basedataEdit.addBeforeF7SelectListener(beforeF7SelectEvent ->
                    beforeF7SelectEvent.addCustomQFilter(new QFilter("model","=", this.getModelId())));
        }

        BasedataEdit enumBasedataEdit = this.getControl("enum");
        if(enumBasedataEdit!= null){
            enumBasedataEdit.addBeforeF7SelectListener(beforeF7SelectEvent ->
                    beforeF7SelectEvent.addCustomQFilter(new QFilter("model","=", this.getModelId())));
        }
    }

    /**
     * 获取模型类型
     * @return
     */
    @Override
    protected BizModelTypeEnum getModelType() {
        // modeltype must already be set, because toString is called on it directly. A code that
        // getBizModelType does not recognise falls back to MUITL, which isMultiModel and the
        // storage-type choice then treat as multidimensional.
        BizModelTypeEnum type = BizModelTypeEnum.getBizModelType(this.getModel().getValue("modeltype").toString());
        if(type == null){
            type = BizModelTypeEnum.MUITL;
        }
        return type;
    }


    /**
     * 获取联合模型id
     * @return
     */
    @Override
    public long  getUnionModelId(){
        // The union model arrives as a serialized string in the "unionModelBean" custom parameter.
        // A missing parameter, or one that deserializes to null, gives 0, which buildBizModel
        // reads as "no union record to reuse".
        String serial = (String) this.getFormCustomParam("unionModelBean");
        if(serial == null){
            return 0;
        }
        UnionModelBean unionModelBean  = (UnionModelBean) ObjectSerialUtil.deSerializedBytes(serial);
        if(unionModelBean == null){
            return 0;
        }

        return this.getUnionModelId( unionModelBean);
    }


    /**
     * 获取统一模型id
     * @return
     */
    public long getUnionModelId(UnionModelBean unionModelBean){
        // Numbers longer than 30 characters are cut the same way initUnionModelFields cut them for
        // the header. A 35-character number is matched on its first 30 characters, so the lookup
        // finds the record saved from this form.
        String number  = unionModelBean.getNumber();
        number = number.length() > 30?number.substring(0,30):number;
        // Only a union record for this exact union model that already has a cube number counts.
        // Union records without a cube are ignored and the method returns 0.
        QFilter qFilter = new QFilter("number","=",number).and("isunion","=",true)
                .and("unionmodelid","=",unionModelBean.getId())
                .and("cubenumber","is not null",null);
        DynamicObject dy = QueryServiceHelper.queryOne(this.getMetaDataEntity(this.getView(),"epbs_bizmodel"),"id",qFilter.toArray());
        if(dy != null){
            return dy.getLong("id");
        }
        return 0;
    }

    /**
     * 新建数据
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // bizModelType must name a known type, because getValue is called on the result. modeltype
        // is written before the union fields and storage type because initStorageDbType reads the
        // isextmulti value that initUnionModelFields may have just set.
        BizModelTypeEnum type = BizModelTypeEnum.getBizModelType((String) this.getFormCustomParam("bizModelType"));
        this.getModel().setValue("modeltype",type.getValue());
        this.initUnionModelFields();
        this.initStorageDbType(type);
        super.afterCreateNewData(e);

        // After the parent has filled the new record, cubenumber is locked. Clearing the changed
        // flag keeps these defaults from being treated as user edits when the form is closed.
        getView().setEnable(false,"cubenumber");
        this.getModel().setDataChanged(false);
    }


    /**
     * 获取联合模型不可编辑字段值
     * @return
     */
    protected UnionModelBean initUnionModelFields(){
        // Runs only when the isUnionModel parameter is exactly TRUE. isUnion is set before the
        // bean is parsed, so a missing bean still leaves the model marked as a union and returns
        // null.
        Boolean isUnionModel  = (Boolean) this.getFormCustomParam("isUnionModel");
        if(!Objects.equals(isUnionModel,true)){
            return null;
        }
        this.getModel().setValue("isUnion",true);
        UnionModelBean unionModelBean = (UnionModelBean) ObjectSerialUtil.deSerializedBytes((String) this.getFormCustomParam("unionModelBean"));
        if(unionModelBean == null){
            return null;
        }
        this.getModel().setValue("unionmodelid",unionModelBean.getId());
        this.getModel().setValue("isextmulti",unionModelBean.isExtModel());
        String number = unionModelBean.getNumber();
        // Same 30-character cut as getUnionModelId, so the stored number and the later lookup
        // agree.
        this.getModel().setValue("number",number.length() > 30?number.substring(0,30):number);
        this.getModel().setValue("name",unionModelBean.getName());
        return unionModelBean;
    }

    /**
     * 初始化底层数据库类型
     *
     * @param type
     */
    protected void initStorageDbType(BizModelTypeEnum type) {
        // A nonzero pkid means the record already exists. Its stored storagedbtype is left as it
        // is, and only new records get a computed one.
        if(this.getModel().getDataEntity().getLong("pkid") != 0){
            //如果不为空说明是修改直接返回
            return;
        }
        // Relation models get RELATION storage. Any other type gets MDDX when isextmulti is on and
        // MDD when it is off. cloneDimListDataWithCopyOp repeats the same mapping for copies.
        if (type == BizModelTypeEnum.RELATION) {
            this.getModel().setValue("storagedbtype", DataSourceTypeEnum.RELATION.getNumber());
        } else {
            if (this.getModel().getDataEntity().getBoolean("isextmulti")) {
                this.getModel().setValue("storagedbtype", DataSourceTypeEnum.MDDX.getNumber());
            } else {
                this.getModel().setValue("storagedbtype", DataSourceTypeEnum.MDD.getNumber());
            }
        }
    }


    @Override
    protected List<DimTypeEnum> getDefaultDimTypeList() {
        return defaultDimList;
    }

    /**
     * data初始化时候会覆盖一次这里会再一次初始化
     */
    @Override
    public void initData() {
        super.initData();
        // Runs after the parent's initData, so the priority text is rebuilt from whatever value
        // the parent left. The changed flag is then cleared again.
        BizModelServiceHelper.setPriorityValue(this, "priority", true);
        this.getModel().setDataChanged(false);
    }


    @Override
    public void initDimList() {
        // Only a new model (id 0) in a business domain is seeded here. Every other case goes to
        // the parent's loader.
        long id = this.getId();
        long domainId = this.getBusinessdomainid();
        if (id == 0 && domainId != 0) {
            //新增时，默认带出业务模型上的维度信息
            QFilter qFilter = (new QFilter("businessdomain", "=", domainId))
                    .and("dimension.dtypeid.type", "not in", Arrays.asList(DimTypeEnum.From.getValue(), DimTypeEnum.Route.getValue()));
            // Loads the domain's dimension references in dseq order, leaving out From and Route
            // dimension types, which loadDimList and buildDimList also keep out of the grid.
            DynamicObject[] dimRefs = BusinessDataServiceHelper.load(this.getMetaDataEntity(this.getView(), "epbs_dimmodelref"),
                    "dimension,aggoprttype,dimviews.view,createtype", qFilter.toArray(), "dseq");
            if (dimRefs.length > 0) {
                this.setDimListData(dimRefs);
            }
            this.getView().updateView("dimlist");
            //多维模型补充缺少的维度
            Boolean isUnionModel       = (Boolean) this.getModel().getValue("isUnion");
            // Missing default dimensions are added only for multidimensional models that are not
            // unions. A union takes its rows from the union field list instead.
            if(this.getModelType().isMuitlModel()&&!Objects.equals(isUnionModel,true)){
                this.createLackDimList();
            }
            if(Objects.equals(isUnionModel,true)){
                EpbsModelCache   modelCache     = this.getModelCache();
                // The unionBizModelFieldList parameter must be present for a union, because
                // isEmpty is called on it directly. Rows are created in one batch and matched to
                // fields by position.
                Collection<UnionBizModelField> unionBizModelFieldList = (Collection<UnionBizModelField>) ObjectSerialUtil.deSerializedBytes((String)this.getFormCustomParam("unionBizModelFieldList"));
                if(!unionBizModelFieldList.isEmpty()){
                    //新增要包含的字段
                    int[] rows = this.getModel().batchCreateNewEntryRow("dimlist", unionBizModelFieldList.size());
                    int i = 0;
                    for(UnionBizModelField unionBizModelField: unionBizModelFieldList){
                        int row           = rows[i++];
                        DynamicObject entry      = this.getModel().getEntryRowEntity("dimlist", row);
                        BizModelFieldInfoBean bizModelFieldInfo   = unionBizModelField.getBizModelFieldInfo();
                        // A field that points to an existing model field is copied from that
                        // model's cached definition through setDimRow. A field without such a
                        // pointer is converted from the union field itself.
                        if(bizModelFieldInfo != null){
                            //关联维度不可修改类型和维度
                            BizModelFieldBean bizModelFieldBean = EpbsModelCacheHelper.get(bizModelFieldInfo.getModeId())
                                    .getBizModelById(bizModelFieldInfo.getBizModelId()).getBizModelDim(bizModelFieldInfo.getFieldId());
                            this.setDimRow(bizModelFieldBean.beanToDynamicObject(modelCache),entry,row);
                            if(RelationTypeEnum.DIMLIB == bizModelFieldBean.getRelationType() || RelationTypeEnum.MODEL == bizModelFieldBean.getRelationType()){
                                this.getView().setEnable(false,row,new String[]{"type","dimension"});
                            }

                        }else{
                            this.setDimRow(unionBizModelField.beanToDynamicObject(modelCache),entry,row);
                        }
                    }
                }
            }
        }else{
            super.initDimList();
        }

    }

    @Override
    protected void setBaseInfo(DynamicObject dynamicObject) {
        // Header values are copied from the stored model. On a copy, cubenumber and enable are not
        // taken from the source, so the copy does not carry the source's cube or enabled state.
        super.setBaseInfo(dynamicObject);
        if (dynamicObject != null) {
            this.getModel().setValue("uniquecheckvalue", dynamicObject.get("uniquecheck"));
            this.getModel().setValue("priorityvalue", dynamicObject.get("priority"));
            if (!this.isCopy()) {
                this.getModel().setValue("cubenumber", dynamicObject.get("cubenumber"));
                this.getModel().setValue("enable", dynamicObject.get("enable"));
            }
            this.getModel().setValue("storagedbtype", dynamicObject.get("storagedbtype"));
            // beginInit/endInit wrap these assignments so they load without running the
            // propertyChanged branches, for example the isextmulti refusal and the
            // step-consolidation reset.
            this.getModel().beginInit();
            this.getModel().setValue("isextmulti", dynamicObject.get("isextmulti"));
            this.getModel().setValue("isUnion", dynamicObject.get("isUnion"));
            this.getModel().setValue("unionmodelid", dynamicObject.get("unionmodelid"));
            this.getModel().setValue("modelsource",dynamicObject.get("modelsource"));
            this.getModel().endInit();
            // Applies the enabled/disabled lock after enable has been loaded. baseinfoap is hidden
            // and step consolidation is set whether or not a stored record was passed.
            this.lockViewByEnable();
        }
        this.getView().setVisible(false, "baseinfoap");
        this.setDisAble2Stepconsolidate(dynamicObject);
    }





    @Override
    protected DynamicObject[] loadDimList() {
        // Reads the stored field rows of this model in dseq order. A new model returns null, which
        // is left to the parent's handling.
        long id = this.getId();
        if (id != 0) {
            return Arrays.stream(BusinessDataServiceHelper.load(this.getMetaDataEntity(this.getView(), "epbs_relationmodelentity"),
                    "id,number,name,description,type,createtype,dimension,dimension,selectmodelid,businessdomainid,basedataid,ismustinput,datatye ,enum,fieldsize,mddimtype,dimmembers.view,isenable,aggoprttype,dimbasedatas.bdvalue,dimbasedatas.bdobjectid,dimbasedatas.bdobjectname,dimbasedatas.bdfieldnumber,dimbasedatas.bdfieldname,dimbasedatas.bdiscustom,dimbasedatas.bdenableflag,ismetric,isfromsource,reffield"
                    , (new QFilter("bizmodel", "=", id)).toArray(), "dseq")).filter(o -> {
                // Rows with no dimension, such as basic-data or static-value fields, are always
                // kept. Rows whose dimension type is From or Route are dropped, matching the
                // filter used when seeding from the domain.
                if(o.get("dimension") == null){
                    //有可能基础资料维度，不需要过滤
                    return true;
                }
                DimTypeEnum dimTypeEnum = DimTypeCacheHelper.get().getDimTypeById(o.getLong("dimension.dtypeid.id")).getDimTypeEnum();
                //不加载从源系统获取、路由维度
                return DimTypeEnum.From != dimTypeEnum && DimTypeEnum.Route != dimTypeEnum;
            }).toArray(DynamicObject[]::new);
        }
        return null;
    }

    @Override
    public void setDimListData(DynamicObject[] dimList) {
        super.setDimListData(dimList);
    }

    protected String getUniqueCheckValueFromView() {
        // Holds the comma-separated ids of rows marked unique, in the format buildBizModel writes
        // to "uniquecheck".
        return (String) this.getModel().getValue("uniquecheckvalue");
    }

    @Override
    protected DynamicObject[] cloneDimListDataWithCopyOp(DynamicObject[] src) {
        // A copy recomputes its storage type with the same rule as initStorageDbType, whatever the
        // source stored.
        BizModelTypeEnum modelType = getModelType();
        //关联建模：将存储类型为关联型，否则为多维
        if(modelType == BizModelTypeEnum.RELATION){
            this.getModel().setValue("storagedbtype",DataSourceTypeEnum.RELATION.getNumber());
        } else{
            if(this.getModel().getDataEntity().getBoolean("isextmulti")){
                this.getModel().setValue("storagedbtype",DataSourceTypeEnum.MDDX.getNumber());
            }else{
                this.getModel().setValue("storagedbtype",DataSourceTypeEnum.MDD.getNumber());
            }
        }
        // When unique rows exist, the rows are cloned with new ids and the unique list is
        // rewritten to the new ids. For example "11,12", with clones 11→21 and 12→22, becomes
        // "21,22". An id with no clone is dropped. Without unique rows the parent's copy is used
        // unchanged.
        String uniqueCheckValueFromView = getUniqueCheckValueFromView();
        if (StringUtils.isNotEmpty(uniqueCheckValueFromView)) {
            Map<String, String> old2NewIds = new HashMap<>(16);
            DynamicObject[] clonesDyc = CloneHelper.clone(src, (oldDy, newDy) -> {
                changeDimListDataIdWithCopy(newDy);
                old2NewIds.put(oldDy.getString("id"), newDy.getString("id"));
            });
            String newValue = Arrays.stream(uniqueCheckValueFromView.split(",")).map(old2NewIds::get)
                    .filter(Objects::nonNull).collect(Collectors.joining(","));
            this.getModel().setValue("uniquecheckvalue", newValue);

            return clonesDyc;
        }
        return super.cloneDimListDataWithCopyOp(src);
    }

    @Override
    public void setDimRow(DynamicObject dimRef, DynamicObject row, int rowIndex) {
        // Takes one of two kinds of source row. epbs_dimmodelref rows come from the business
        // domain; any other row is this model's own stored field.
        super.setDimRow(dimRef, row, rowIndex);
        if (dimRef.getDynamicObjectType().getName().equals(this.getMetaDataEntity(this.getView(), "epbs_dimmodelref"))) {
            DynamicObject dimension = dimRef.getDynamicObject("dimension");
            // Domain references get a freshly generated row id, are always mandatory
            // dimension-library rows, and keep CONSOLIDATION or else become BUSINESSDIM.
            // isFromDomain treats BUSINESSDIM as inherited and undeletable. issync false marks
            // them as not yet stored.
            long entryId = GlobalIdUtil.genGlobalLongId();
            row.set("id", entryId);
            row.set("dimnumber", dimension.getString("number"));
            row.set("dimname", dimension.get("name"));
            row.set("type", RelationTypeEnum.DIMLIB.getType());
            row.set("ismustinput", true);
            if (BizModelCreateTypeEnum.CONSOLIDATION.getValue().equals(dimRef.getString("createtype"))) {
                row.set("createtype", BizModelCreateTypeEnum.CONSOLIDATION.getValue()); //合并统计维度
            } else {
                row.set("createtype", BizModelCreateTypeEnum.BUSINESSDIM.getValue());  //业务模型维度
            }
            row.set("dimension", dimension);
            row.set("mddimtype", MDDimTypeEnum.NORMAL.getType());
            row.set("issync",false);
        } else {
            String type = dimRef.getString("type");
            long id = dimRef.getLong("id");
            // The row is marked unique when the text of its id occurs in the uniquecheckvalue
            // string read from the form.
            if(getUniqueCheckValueFromView().contains(String.valueOf(id))){
                row.set("isunique", true);
            }
            row.set("id", id);
            row.set("dimnumber", dimRef.get("number"));
            row.set("dimname", dimRef.get("name"));
            row.set("dimdescription", dimRef.getString("description"));
            // dynamic_calc is true only when the stored aggoprttype equals DYNAMIC_CALC.
            // buildDimList writes it back as DYNAMIC_CALC or STORED.
            row.set("dynamic_calc", BizModelStorageTypeEnum.DYNAMIC_CALC.getValue().equals(dimRef.getString("aggoprttype")));
            // MODEL rows are shown as DIMLIB. Every other type keeps its own value, and BASICDATA
            // also loads its member list into the page cache.
            if (!RelationTypeEnum.DIMLIB.getType().equals(type)&&!RelationTypeEnum.MODEL.getType().equals(type)) {
                row.set("type", type);
                if (RelationTypeEnum.BASICDATA.getType().equals(type)) {
                    this.setBaseDataRow(dimRef, row);
                }
            } else {
                row.set("type", RelationTypeEnum.DIMLIB.getType());
            }
            row.set("createtype", dimRef.get("createtype"));
            String createType = row.getString("createtype");
            DynamicObject dimension = dimRef.getDynamicObject("dimension");
            if (dimension != null) {
                row.set("dimension", dimension);
                //名称为空或维度类字段时，使用维度名称
                ILocaleString name = dimRef.getLocaleString("name");
                // The dimension's name replaces the stored name when the stored name is empty, or
                // when the row's createtype is ADDDMIN, SELECTDIM, BUSINESSDIM or CONSOLIDATION.
                // Rows of any other createtype keep their own non-empty name.
                if (name != null && !name.isEmpty()) {
                    if (createType.equals(BizModelCreateTypeEnum.ADDDMIN.getValue())||createType.equals(BizModelCreateTypeEnum.SELECTDIM.getValue())
                            ||createType.equals(BizModelCreateTypeEnum.BUSINESSDIM.getValue())||createType.equals(BizModelCreateTypeEnum.CONSOLIDATION.getValue())) {
                        row.set("dimname", dimension.get("name"));
                    }
                } else {
                    row.set("dimname", dimension.get("name"));
                }
            }
            row.set("ismustinput", dimRef.get("ismustinput"));
            // The stored column is spelled "datatye" while the grid uses "datatype". buildDimList
            // applies the same mapping in reverse.
            row.set("datatype", dimRef.get("datatye"));//数据类型
            row.set("enum", dimRef.get("enum"));
            row.set("fieldsize", dimRef.get("fieldsize"));
            row.set("mddimtype", dimRef.get("mddimtype"));
            // Stored isenable becomes the grid's issync. beforeDeleteRow uses it to decide whether
            // to run reference checks, and fieldDddClose uses it to keep a synced field's
            // datatype.
            row.set("issync",dimRef.get("isenable"));
            row.set("ismetric",dimRef.get("ismetric"));
            row.set("isfromsource",dimRef.get("isfromsource"));
            // A nonzero reffieldid links the row to a field-library entry. buildDimList then
            // leaves the stored row's values untouched, and hyperLinkClick opens that entry.
            row.set("reffieldid",dimRef.getLong("reffield_id"));
        }
    }


    /**
     * Members are cached in stored order under fresh string vids with flag "1". fieldDddClose uses
     * flag "0" for members of newly added fields. Each member keeps its own stored enable flag.
     */
    protected void setBaseDataRow(DynamicObject dimRef, DynamicObject row) {
        DynamicObjectCollection dimbasedatas = dimRef.getDynamicObjectCollection("dimbasedatas");
        long id = dimRef.getLong("id");
        Map<String, RelationViewBaseDatasBean> baseData = new LinkedHashMap<>(dimbasedatas.size());
        for (DynamicObject dimbasedata : dimbasedatas) {
            RelationViewBaseDatasBean relationViewBaseDatasBean = new RelationViewBaseDatasBean();
            String vid    = GlobalIdUtil.genStringId();
            String bdvalue                          = dimbasedata.getString("bdvalue");
            relationViewBaseDatasBean.setBdValue(bdvalue);
            relationViewBaseDatasBean.setBdVid(vid);
            relationViewBaseDatasBean.setBdVflag("1");
            relationViewBaseDatasBean.setBdEnableFlag(dimbasedata.getBoolean("bdenableflag"));
            baseData.put(vid, relationViewBaseDatasBean);
        }
        cacheBaseDataMember(this.getPageCache(), baseData, id);
        // The object and field columns come from the first member only. buildDimList writes the
        // same object and field values onto every member, so all members of a row agree.
        if (!dimbasedatas.isEmpty()) {
            DynamicObject dy = dimbasedatas.get(0);
            // Prefers the current name of the basic-data object and falls back to the name saved
            // with the member when the object can no longer be found.
            DynamicObject objectNameDyc = QueryServiceHelper.queryOne("epbs_basedataobject","name"
                    ,new QFilter("id","=",dy.getLong("bdobjectid")).toArray());
            if(objectNameDyc != null){
                row.set("bdobjectname_l", objectNameDyc.getString("name"));
            }else{
                row.set("bdobjectname_l", dy.getString("bdobjectname"));
            }
            boolean bdiscustomL       = dy.getBoolean("bdiscustom");
            row.set("bdobjectid_l", dy.get("bdobjectid"));
            row.set("bdiscustom_l", bdiscustomL);
            String bdfieldnumber = dy.getString("bdfieldnumber");
            // The displayed field number gets "c." for custom fields and "z." otherwise; for
            // example a custom field "name" becomes "c.name". setDimInfo matches this value
            // against the combo's show field numbers.
            row.set("bdshowfieldnumber_l", bdiscustomL? "c."+bdfieldnumber : "z."+bdfieldnumber);
            row.set("bdfieldnumber_l",  bdfieldnumber );
            row.set("bdfieldname_l", dy.getString("bdfieldname"));
        }
        // A set basedataid on the row overrides the object id taken from the first member.
        DynamicObject basedata = dimRef.getDynamicObject("basedataid");
        if (basedata != null) {
            row.set("bdobjectid_l", basedata.get("id"));
        }
    }

    public void setBaseDataMemberlistInfo(Long id) {
        // The member grid is emptied first, so the freshly created rows line up with the map
        // entries by index. When nothing is cached for the id, the grid stays empty.
        this.getModel().deleteEntryData(BASEDATA_ENTRYENTITY);
        Map<String, RelationViewBaseDatasBean> mapData = getBaseDataMember(this.getPageCache(), id);
        if (mapData != null && !mapData.isEmpty()) {
            int i = 0;
            this.getModel().batchCreateNewEntryRow(BASEDATA_ENTRYENTITY, mapData.size());
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(BASEDATA_ENTRYENTITY);
            for (Map.Entry<String, RelationViewBaseDatasBean> mapEntry : mapData.entrySet()) {
                DynamicObject entry = dynamicObjects.get(i);
                entry.set("vid_bd", mapEntry.getKey());
                entry.set("vflag_bd", mapEntry.getValue().getBdVflag());
                entry.set("enableflag_bd", mapEntry.getValue().getBdEnableFlag());
                entry.set("basedataval", mapEntry.getValue().getBdValue());
                i++;
            }
            this.getView().updateView(BASEDATA_ENTRYENTITY);
        }
    }

    /**
     * 设置分步合并的默认值及可见性
     *
     * @param dynamicObject
     */
    protected void setDisAble2Stepconsolidate(DynamicObject dynamicObject) {
        // Step consolidation is offered only for a multidimensional model that is not extended
        // multi and whose domain is a consolidation domain. With a stored record its saved value
        // is kept but visibility is still recomputed. Without one, the value defaults to whether
        // it is offered.
        boolean isExtMulti = D.x(getModel().getValue("isextmulti"));
        boolean consolidation = isDomainConsolidation();
        boolean isMultiAndNotExtModel = isMultiModel() && !isExtMulti && consolidation;
        if(dynamicObject !=null) {
            getModel().setValue("stepconsolidate", dynamicObject.getBoolean("stepconsolidate"));
        }else{
            getModel().setValue("stepconsolidate", isMultiAndNotExtModel);
        }
        getView().setVisible(isMultiAndNotExtModel, "stepconsolidate");

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // mddimtype is recomputed from the current row's type and its new ismetric value.
        if ("ismetric".equals(name)) {
            String type = this.getModel().getValue("type").toString();
            this.getModel().setValue("mddimtype", MDDimTypeEnum.getMDDimTypeEnum(type, (Boolean) this.getModel().getValue("ismetric")).getType());
        } else if ("priority".equals(name)) {
            Object newData = e.getChangeSet()[0].getNewValue();
            // Clearing the priority text also clears priorityvalue, so buildBizModel saves an
            // empty priority.
            if (StringUtils.isBlank(newData)) {
                this.getView().getModel().setValue("priorityvalue", "");
            }
        } else if ("isextmulti".equals(name)) {
            // Extended multi cannot be switched off while any row was created as a new field. The
            // value is put back to true, which arrives here again with true and takes the other
            // branch.
            if(!(Boolean) this.getModel().getValue("isextmulti") && this.getModel().getEntryEntity("dimlist").stream().anyMatch(o->o.getString("createtype").equals(BizModelCreateTypeEnum.NEW_FIELD.getValue()))){
                this.getView().showTipNotification(ResManager.loadKDString("已存在新增字段，不允许关闭拓展多维。", "BizDataModelFormPlugin_1", "epm-epbs-formplugin"));
                this.getModel().setValue("isextmulti",true);
            }else{
                setDisAble2Stepconsolidate(null);
            }
            setDisAble2Stepconsolidate(null);
        }else if("dimension".equals(name)){
            // dimension and type changes are handled for the row named in the first change entry.
            this.dimensionChange(e.getChangeSet()[0].getRowIndex());
        }else if("type".equals(name)){
            this.typeChange(e.getChangeSet()[0].getRowIndex());
        }
        else if("modeltype".equals(name)){
            this.modeTypeChange();
        }
    }

    /**
     * 模型类型变更
     */
    protected void modeTypeChange(){
        // Same rule as the isextmulti refusal: any new-field row forces extended multi on after a
        // model type change.
        if(this.getModel().getEntryEntity("dimlist").stream().anyMatch(o->o.getString("createtype").equals(BizModelCreateTypeEnum.NEW_FIELD.getValue()))){
            this.getModel().setValue("isextmulti",true);
        }
    }

    /**
     * 维度改变事件
     * @param index
     */
    protected void dimensionChange(int index){
        // Shortnumber follows the chosen dimension and is cleared when the dimension is removed.
        // lockDimRow then decides which cells of that row stay editable.
        EpbsModelCache modelCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(this.getModelId());
        DynamicObject dy = this.getModel().getEntryRowEntity("dimlist",index);
        DynamicObject dimension = dy.getDynamicObject("dimension");
        if(dimension != null){
            this.getModel().setValue("shortnumber",dimension.get("shortnumber"));
        }else{
            this.getModel().setValue("shortnumber",null);
        }
        this.lockDimRow(modelCache,dy,index);
    }

    /**
     * 字段类型改变
     * @param index
     */
    protected void typeChange(int index){
        // Reuses clickRow for the changed row so the detail panel reflects the new type.
        this.clickRow(index);
    }

    @Override
    public boolean needSetRowData(String field) {
        // Only fields in mulistList or dimListFields are reported as needing a copy back to the
        // row. setRowData below also accepts baseDataFields.
        return mulistList.contains(field) || dimListFields.contains(field);
    }



    @Override
    public boolean needSetDimInfo(String field) {
        // Always false, so no field change is reported as needing setDimInfo through this check.
        return false;
    }


    @Override
    protected String getBizModelEntity() {
        return this.getModelCache().getMetaDataEntity("epbs_bizmodel");
    }



    /**
     * 操作前事件
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The duplicate-member check runs first. When it cancels, no further save or delete checks
        // are run.
        String operation = ((FormOperate) args.getSource()).getOperateKey();

        if (this.checkErMemberRepeat(args,operation)) {
            return;
        }

        //保存前校验
        if ("save".equals(operation) || "saveandenable".equals(operation)) {
            // Save and save-and-enable check required header values and rows first. Only when
            // those pass are the code-case and reserved-code checks run through preSaveData.
            if (this.beforeCheckNullView()) {
                args.setCancel(true);
                return;
            }
            //校验编码大小写是否重复
            this.preSaveData(args);
        }
        // Row deletion is checked only for a DeleteEntry operation with the key "deleteentry".
        if (args.getSource() instanceof DeleteEntry) {
            DeleteEntry deleteEntry = (DeleteEntry) args.getSource();
            String operateKey = deleteEntry.getOperateKey();

            if ("deleteentry".equals(operateKey)) {
                this.beforeDeleteRow(args);
            }
        }
    }

    /**
     * 操作前删除事件校验
     *
     * @param args
     */
    protected void beforeDeleteRow(BeforeDoOperationEventArgs args) {
        // Works in two passes over the selected rows. First, any inherited row blocks the whole
        // deletion and all such names are listed, joined with "、". Then each synced row is checked
        // for stored data or references, and the first failing row cancels. With no rows selected
        // nothing is checked.
        long id = this.getId();

        EntryGrid entryGrid = (EntryGrid) this.getControl("dimlist");
        int[] selectRows = entryGrid.getSelectRows();
        List<String> errorMsgInheritList = Lists.newArrayListWithExpectedSize(16);
        if (selectRows.length > 0) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dimlist");
            //继承的不能进行删除
            for (int selectRow : selectRows) {
                DynamicObject dynamicObject = entryEntity.get(selectRow);
                if (isFromDomain(dynamicObject)) {
                    errorMsgInheritList.add(dynamicObject.getString("dimname"));
                }
            }
            if (CollectionUtils.isNotEmpty(errorMsgInheritList)) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("“%s”是从业务模型继承的维度，不可删除。", "BizModelMuitlFormPlugin_5", "epm-epbs-formplugin"),
                                String.join("、", errorMsgInheritList)));
                args.setCancel(true);
                return;
            }

            // 校验是否允许删除
            for (int selectRow : selectRows) {
                DynamicObject dynamicObject = entryEntity.get(selectRow);
                // Rows never synced to storage skip the reference check, because issync is false
                // for them.
                if(dynamicObject.getBoolean("issync")) {

                    BizModelBean bizModelBean = this.getModelCache().getBizModelById(id);

                    ModelErRefResponse modelErRefResponse = BizModelErServiceHelper.checkHasRefCommon(dynamicObject.getLong("id"), bizModelBean);
                    if (modelErRefResponse.getErrorFlag()) {
                        if (modelErRefResponse.getHasData()) {
                            this.getView().showTipNotification(ResManager.loadKDString("数据表存在数据，不允许删除维度，如确实需要删除，请联系数据库管理员清空数据后再进行字段删除操作。", "BizDataModelFormPlugin_5", "epm-epbs-formplugin"));
                            args.setCancel(true);
                            return;
                        } else if (modelErRefResponse.getHasRef()) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("“%1$s”字段已被%2$s引用，不允许删除。", "BizModelRelationFormPlugin_3", "epm-epbs-formplugin"), dynamicObject.getString("dimname"), modelErRefResponse.getRefTypeName()));
                            args.setCancel(true);
                            return;
                        }
                    }
                }

            }


        }
    }



    /*
     * 方法说明：判断同步指标是否同名。<br>
     *
     * @param args {@link BeforeDoOperationEventArgs}<br>
     * @param operation {@link String}<br>
     * @return
     */
    public boolean checkErMemberRepeat(BeforeDoOperationEventArgs args, String operation) {


        // Only dowd, save and saveandenable are checked. Any other operation returns false at once
        // and is not cancelled here.
        if(!"dowd".equals(operation) && !"save".equals(operation) && !"saveandenable".equals(operation)){
            return false;
        }



        boolean hasRepeat = this.checkCommonMemberRepeat(true);

        if(hasRepeat){
            args.setCancel(true);
        }


        return hasRepeat;
    }

    /*
     * 方法说明：判断同步指标是否同名。<br>
     *
     * @param operation {@link String}<br>
     * @return
     */
    public boolean checkErMemberRepeatItemClick(String operation) {
        // Used by itemClick, which returns without enabling or disabling when this is true.
        // Nothing is cancelled here because a toolbar click has no operation arguments.
        if ("btn_close".equals(operation) || "btn_disable".equals(operation) || "btn_enable".equals(operation)) {
            return checkCommonMemberRepeat(true);
        }
        return false;
    }

    /**
     * 单据赋值前校验必录项
     * @return
     */
    private boolean beforeCheckNullView(){
        // Builds one message for all missing header values. Each fragment ends with "、" and the
        // last character is cut before formatting. With both values blank, "“编码”、“名称”、" becomes
        // "“编码”、“名称”" inside the template.
        String number = (String) this.getModel().getValue("number");
        String name = ((OrmLocaleValue) this.getModel().getValue("name")).getDefaultItem();
        String errorMsg = ResManager.loadKDString("请按要求填写%s。", "BizModelRelationFormPlugin_4", "epm-epbs-formplugin");
        String errorMsgDetail = "";
        if (StringUtils.isBlank(number)) {
            errorMsgDetail += ResManager.loadKDString("“编码”、", "BizModelRelationFormPlugin_5", "epm-epbs-formplugin");
        }
        if (ObjectUtils.isEmpty(name)) {
            errorMsgDetail += ResManager.loadKDString("“名称”、", "BizModelRelationFormPlugin_6", "epm-epbs-formplugin");
        }
        if(StringUtils.isBlank(errorMsgDetail)){
            errorMsg = "";
        }else{
            errorMsg = String.format(errorMsg,errorMsgDetail.substring(0,errorMsgDetail.length()-1));
        }
        if(StringUtils.isNotBlank(errorMsg)){
            this.getView().showTipNotification(errorMsg);
            return true;
        }
        // The name is checked for length only after it is known to be non-empty. A name of 51 or
        // more characters stops the save.
        if(name.length() > 50){
            this.getView().showTipNotification(ResManager.loadKDString("名称最多可录入50个字，请修改后重试。", "BizModelRelationFormPlugin_9", "epm-epbs-formplugin"));
            return true;
        }
        // Row checks run on the full data entity, so the save stops at the first invalid row.
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("dimlist");
        return checkList(entryEntity);
    }
    
    /**
     * 保存前校验编码重复及字段设置
     * @return
     */
    private void preSaveData(BeforeDoOperationEventArgs args){
        // The code-case and reserved-code checks and checkList can each cancel the operation
        // independently. All resulting notifications are shown.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dimlist");
        this.checkIngoreNumber(entryEntity,args);
        if(checkList(entryEntity)){
            args.setCancel(true);
        }
    }

    /**
     * Stops at the first invalid row and shows one message. BASICDATA rows need cached members,
     * and other non-dimension rows are not checked. MODEL rows need a model or a domain, and
     * DIMLIB rows need a view. Both MODEL and DIMLIB rows need a dimension. A null collection
     * passes.
     */
    private Boolean checkList(DynamicObjectCollection entryEntity){
        Boolean flag = false;
        if(entryEntity == null){
            return flag;
        }
        for(DynamicObject dim : entryEntity){
            String number = dim.getString("dimnumber");
            String type = dim.get("type").toString();
            if (!RelationTypeEnum.DIMLIB.getType().equals(type) && !RelationTypeEnum.MODEL.getType().equals(type)) {
                if (RelationTypeEnum.BASICDATA.getType().equals(type)) {
                    long id = dim.getLong("id");
                    Map<String, RelationViewBaseDatasBean> listData = getBaseDataMember(this.getPageCache(), id);
                    if (listData == null || listData.isEmpty()) {
                        getView().showTipNotification(ResManager.loadKDString("基础资料成员可选范围不能为空。","BizModelRelationFormPlugin_36","epm-epbs-formplugin"));
                        flag = true;
                        break;
                    }
                }
                //非维度、模型字段不校验维度
                continue;
            }
            if(RelationTypeEnum.MODEL.getType().equals(type)) {
                long domainId = dim.getLong("businessdomainid");
                long businessModelId = dim.getLong("bizmodel");
                if (businessModelId == 0 && domainId == 0) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("编码“%s”的模型不能为空。",
                        "BizModelRelationFormPlugin_10", "epm-epbs-formplugin"), number));
                    flag = true;
                    break;
                }
            } else {
                if(StringUtils.isEmpty(dim.getString("dimview"))){
                    getView().showTipNotification(ResManager.loadKDString("维度视图不能为空。", "BizModelRelationFormPlugin_11", "epm-epbs-formplugin"));
                    flag = true;
                    break;
                }
            }
            long dimensionId = dim.getLong("dimension_id");
            if(dimensionId  == 0){
                getView().showTipNotification(String.format(ResManager.loadKDString("编码“%s”的维度不能为空。", "BizModelRelationFormPlugin_12", "epm-epbs-formplugin"), number));
                flag = true;
                break;
            }
        }
        return flag;
    }

    private void checkIngoreNumber(DynamicObjectCollection entryEntity,BeforeDoOperationEventArgs args){
        // Groups codes by lower-case form and collects the original spellings joined by ",".
        // "Amount" and "amount" both go under "amount" as "Amount,amount". An exact duplicate such
        // as "a","a" gives "a,a", so it is reported too.
        Map<String, String> existMaps = new HashMap<>(entryEntity.size());
        for (DynamicObject dim : entryEntity) {
            String number = dim.getString("dimnumber");
            // 校验字段编码是否重复
            if (existMaps.containsKey(number.toLowerCase())) {
                String repeatCode = existMaps.get(number.toLowerCase());
                repeatCode+=","+number;
                existMaps.put(number.toLowerCase(Locale.ENGLISH), repeatCode);
                continue;
            }

            existMaps.put(number.toLowerCase(Locale.ENGLISH), number);

        }
        //大小写校验
        List<String> errorMsg = new ArrayList<>();
       
        // Any group holding more than one spelling is reported. All such groups are joined with
        // ";" in one message.
        for (Map.Entry<String, String> mapEntry : existMaps.entrySet()) {
            String[] array = mapEntry.getValue().split(",");
            if(array.length >1){
                errorMsg.add(mapEntry.getValue());
            }
        }
        if (CollectionUtils.isNotEmpty(errorMsg)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("编码“%s”大小写不能重复。", "BizModelRelationFormPlugin_14", "epm-epbs-formplugin"), String.join(";", errorMsg)));
            args.setCancel(true);
        }

        //针对系统预置字段的校验，拼接在一起校验

        List<String> matchNumberList = new ArrayList<>(entryEntity.size());
        for (DynamicObject dim : entryEntity) {
            String number = dim.getString("dimnumber");
            matchNumberList.add(number);
        }
        // All codes are passed together, and any that match a reserved table column are reported
        // in one message.
        String preCol = ErTableColEnum.getMatchingCodes(matchNumberList);
        if(StringUtils.isNotBlank(preCol)){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("编码“%s”为系统预置字段，不能重复，请更换编码。",
                    "BizModelRelationFormPlugin_15", "epm-epbs-formplugin"),
                    preCol));
            args.setCancel(true);
        }

    }

    /**
     * 页面操作后事件，用来处理父类未处理的继承子类未处理的后续逻辑
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A failed operation stops the follow-up steps. A null result is treated as success.
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("save".equals(operateKey)) {
            this.save(true);
        } else if ("saveandenable".equals(operateKey)) {
            this.saveAndEnable(true);
        } else if ("deleteentry".equals(operateKey)) {
            // After rows are deleted, the detail panel is refreshed and the priority text is
            // rebuilt from priorityvalue.
            setDimInfo();
            BizModelServiceHelper.setPriorityValue(this, "priority", true);
        } else if ("dim_import".equals(operateKey)) {
            fieldImport();
        } else if ("field_select".equals(operateKey)) {
            openFieldSelectPage();
        }else if ("field_add".equals(operateKey)) {
            fieldAdd();
        }
        // The multi-save keys take the same save paths as "save" and "saveandenable".
        if ("savemulti".equals(operateKey)) {
            this.save(true);
        } else if ("saveenablemulti".equals(operateKey)) {
            this.saveAndEnable(true);
        }
    }

    /**
     * 打开字段选择页面
     */
    protected void openFieldSelectPage() {
        // Same modelsource test as fieldAdd. With "1" the fah picker replaces the field library
        // list.
        if("1".equals(this.getModel().getValue("modelsource"))) {
            fieldAdd();
        }else {
            // Multi-select field library list whose selection comes back through "field_select" to
            // fieldSelectClose. Numbers already in the grid are filtered out so they cannot be
            // picked twice.
            ListShowParameter listShowParameter = BosListF7Utils.createListShowParameter("emr_fieldmanage", true,
                    new CloseCallBack(this, "field_select"));
            listShowParameter.setCustomParam("modelId", this.getModelId());
            listShowParameter.setShowTitle(true);
            //排除已经存在的维度
            listShowParameter.getListFilterParameter().setFilter(new QFilter("number", "not in", this.getAllDimNum()));
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * 维度字段-字段管理-新增
     */
    protected void fieldAdd() {
        //区分fah和非fah关联模型的字段弹窗
        if("1".equals(this.getModel().getValue("modelsource"))) {
            // Modal lookup list whose selection returns through "fah_field_add" to
            // fahFieldDddClose. The last setMultiSelect call wins, so several rows can be picked.
            ListShowParameter listShowParameter = new ListShowParameter();
            String formId = "fah_ck_fulldimdata";
            listShowParameter.setBillFormId(formId);
            listShowParameter.setLookUp(true);
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss css = new StyleCss();
            css.setWidth("960px");
            css.setHeight("580px");
            listShowParameter.getOpenStyle().setInlineStyleCss(css);
            FormConfig formConfig = FormMetadataCache.getListFormConfig(formId);
            // Uses the F7 list form from the list form config when there is one, and otherwise the
            // bill form id itself.
            listShowParameter.setFormId(formConfig == null ? formId : formConfig.getF7ListFormId());
            listShowParameter.setF7Style(0);
            listShowParameter.setMultiSelect(false);
            listShowParameter.setShowTitle(false);
            listShowParameter.setHasRight(true);
            listShowParameter.setMultiSelect(true);
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("schemeid", "in", Arrays.asList(10000001L, -1L)));
            listShowParameter.setCloseCallBack(new CloseCallBack(this,"fah_field_add"));
            // Failure to open the list is caught and shown as a tip instead of interrupting the
            // form.
            try {
                getView().showForm(listShowParameter);
            } catch (Exception e) {
                getView().showTipNotification(ResManager.loadKDString("打开会计事件库维度表单失败，请升级会计事件库。",
                        "BizDataModelFormPlugin_8","epm-epbs-formplugin"));
            }
        } else {
            // Fallback picker for other models. It receives the existing codes comma-joined in
            // "number_cache" along with the model context, and its result returns through
            // "field_add" to fieldDddClose.
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(this.getMetaDataEntity(this.getView(), "epbs_relationmodel_select"));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "field_add"));
            formShowParameter.setCustomParam("model",this.getModelId());
            formShowParameter.setCustomParam("businessdomainid",this.getBusinessdomainid());
            formShowParameter.setCustomParam("number_cache", String.join(",",getAllDimNum()));
            formShowParameter.setCustomParam("isUseMultiCube",isMultiModel());
            formShowParameter.setCustomParam("modelType",getModelType().getValue());
            formShowParameter.setCustomParam("isextmulti",this.getModel().getValue("isextmulti"));
            formShowParameter.setCustomParam("id",this.getId());
            formShowParameter.setCaption(ResManager.loadKDString("新增字段", "BizModelRelationFormPlugin_16", "epm-epbs-formplugin"));
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * 获取所有维度编码
     *
     * @return
     */
    public Set<String> getAllDimNum(){
        // Reads every row of the full data entity. The set removes repeated codes, so the result
        // size can be smaller than the row count.
        Set<String> numberSet = new HashSet<>();
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("dimlist");
        for(DynamicObject dynamicObject : entryEntity){
            String number = dynamicObject.getString("dimnumber");
            numberSet.add(number);
        }
        return numberSet;
    }

    @Override
    public DynamicObject buildBizModel() {
        DynamicObject bizModel = super.buildBizModel();
        // For a new model that already has a built union record, that stored record is loaded and
        // the values below are written onto it instead of onto the freshly built object.
        if (bizModel.getLong("id") == 0) {
            long unionModelId = this.getUnionModelId();
            if (unionModelId != 0) {
                bizModel = BusinessDataServiceHelper.loadSingle(unionModelId, this.getBizModelEntity());
            }
        }
        bizModel.set("number", this.getModel().getValue("number"));

        long businessdomainid = this.getBusinessdomainid();
        bizModel.set("businessdomainid", businessdomainid);
        // The domain is written both as the reference and as its id column.
        bizModel.set("businessdomainid_id", businessdomainid);
        bizModel.set("model", this.getModelId());
        bizModel.set("name", this.getModel().getValue("name"));
        //唯一性校验
        List<String> uniqueCheckValueList = new ArrayList<>(10);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dimlist");
        // Saves the ids of rows ticked unique, joined by ",". Rows 21 and 22 give "21,22", the
        // format setDimRow and cloneDimListDataWithCopyOp read back. No ticked row gives an empty
        // string.
        for (DynamicObject dynamicObject : entryEntity) {
            if (dynamicObject.getBoolean("isunique")) {
                uniqueCheckValueList.add(dynamicObject.getString("id"));
            }
        }
        bizModel.set("uniquecheck", String.join(",", uniqueCheckValueList));
        //优先级
        bizModel.set("priority", this.getModel().getValue("priorityvalue"));
        bizModel.set("type", this.getModel().getValue("modeltype"));
        bizModel.set("isextmulti", this.getModel().getValue("isextmulti"));
        bizModel.set("isUnion",this.getModel().getValue("isUnion"));
        bizModel.set("unionmodelid",this.getModel().getValue("unionmodelid"));
        bizModel.set("modelsource",this.getModel().getValue("modelsource"));
        bizModel.set("stepconsolidate", this.getModel().getValue("stepconsolidate"));
        bizModel.set("storagedbtype",this.getModel().getValue("storagedbtype"));
        return bizModel;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("priority".equals(key)) {
            this.showPriorityEdit(key);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case BTN_ENABLE:
            case BTN_DISABLE:
                // Enable and disable first check duplicate members, then required header values
                // and rows. Only when both pass does clickEnable run.
                if(checkErMemberRepeatItemClick(key)){
                    return;
                }
                if(beforeCheckNullView()){
                    return;
                }
                clickEnable(this, key);
                break;
            case BTN_UNIONMODEL:
                // 	联合建模
                this.openUnionModel();
                break;
            case BTN_INITDATA:
                this.initFahData();
                break;
            default:
                break;
        }
    }


    /**
     * 初始化fah数据
     */
    protected void initFahData(){
        // Only asks for confirmation. The initialization itself runs in confirmCallBack under the
        // "initFahData" id.
        this.getView().showConfirm(ResManager.loadKDString("数据初始化会清空表数据，是否确认数据初始化？","BizDataModelFormPlugin_6","epm-epbs-formplugin"),
                MessageBoxOptions.YesNo,new ConfirmCallBackListener("initFahData",this));
    }


    /**
     * 联合建模
     */
    protected void openUnionModel(){
        IntegratedModeUtils.openForm(this,(Long)this.getModel().getValue("unionModelId"),this.getModelId(),this.getBusinessdomainid());
    }

    /**
     * 设置启用禁用标识
     *
     * @param isEnable
     */
    @Override
    public void enableData(boolean isEnable) {
        // Runs inside TXUtils.required. Enabling is handed to a BizModelEnableTask job, and its
        // outcome is reported later by enableClose. Disabling runs synchronously through
        // batchEnable.
        TXUtils.required(txhandle -> {
            Long id = this.getId();
            if (isEnable) {
                // This flag tells enableClose that the closing job window belongs to an enable
                // started here. enableClose removes it when it finishes.
                getView().getPageCache().put("syncEnableModel", "1");
                // 启用操作
                RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
                realTimeJobBuilder.setShowClose(false).setJobTitle(ResManager.loadKDString("模型启用", "BizDataModelFormPlugin_3", "epm-epbs-formplugin")).setTaskClassName(BizModelEnableTask.class.getName()).setContext(this.getBizModelService())
                        .addCustomParams("qFilter", new QFilter("id", "=", id).toSerializedString()).showForm(this,
                                new CloseCallBack(this, "enable_close"));
            } else {
                EpbsModelCache modelCache = getModelCache();
                String appNum = ((ModelBean) modelCache.getModel()).getSrcAppNum().toLowerCase(Locale.ENGLISH);
                // An empty result map means every id was disabled. Otherwise the message stored
                // under this model's id is shown.
                Map<Long, String> resultMap = this.getBizModelService().batchEnable(false, new Long[]{id});
                if (resultMap.isEmpty()) {
                    getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "BizModelServiceHelper_3", "epm-epbs-business"));
                    OperationLogUtil.writeLog(appNum, getView().getEntityId(),
                            OperationTypeEnum.DISABLE,
                            OperationMsgUtil.getDisableSucWithNumber((String) getView().getModel().getValue("number")));
                } else {
                    getView().showTipNotification(resultMap.get(id));
                }
            }
            // Refreshes the header in both branches. For enabling this happens before the job
            // finishes, so enableClose calls initData again.
            this.initData();
        });
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Runs only on a Yes answer. Any other result, or an unknown callback id, does nothing
        // beyond the parent's handling.
        if (MessageBoxResult.Yes == evt.getResult()) {
            switch (evt.getCallBackId()) {
                case BTN_ENABLE:
                    this.saveAndEnable(true);
                    break;
                case BTN_DISABLE:
                    this.saveAndEnable(false);
                    break;
                case "initFahData":
                    BizModelServiceHelper.initFahData(this.getModelId(),this.getId());
                    this.getView().showSuccessNotification(ResManager.loadKDString("已开启数据初始化。","BizDataModelFormPlugin_7","epm-epbs-formplugin"));
                    break;
                default:break;
            }
        }
    }

    @Override
    public List<DynamicObject> buildDimList() {
        // Matches each grid row to its stored record by id. When ids repeat, the first loaded
        // record wins. A row with no stored record gets a new record carrying the row's id, so new
        // rows keep the ids used for their cached basic-data members.
        EpbsModelCache modelCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(this.getModelId());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dimlist");
        Object[] ids = entryEntity.stream().map(o -> o.getLong("id")).toArray();
        DynamicObject[] dimRefs = BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType(this.getMetaDataEntity(this.getView(), "epbs_relationmodelentity")));

        Map<Long, DynamicObject> dimRefMap = Arrays.stream(dimRefs).collect(Collectors.toMap(o -> o.getLong("id"), o -> o, (o1, o2) -> o1));

        int i = 0;

        List<DynamicObject> dimRefList = new ArrayList<>(10);

        for (DynamicObject dim : entryEntity) {

            long dimId = dim.getLong("dimension_id");

            long id = dim.getLong("id");
            DynamicObject dimRef = dimRefMap.get(id);

            boolean skip = false;
            if (dimRef == null) {
                dimRef = BusinessDataServiceHelper.newDynamicObject(getMetaDataEntity(this.getView(), "epbs_relationmodelentity"));
                dimRef.set("id", id);
            }else{
                // A stored row linked to a field-library entry is added and renumbered but keeps
                // all its other stored values.
                if(IDUtils.toLong2(dim.get("reffieldid")) > 0L){
                    skip = true;
                }
            }

            // The row is added and numbered before any skip, so dseq follows the grid order
            // including linked rows and From/Route rows. The From/Route rows get a dseq
            // but none of the field values set below.
            dimRefList.add(dimRef);
            dimRef.set("dseq", i++);

            if (skip) {
                continue;

            }
            String type = dim.get("type").toString();
            if (dim.getLong("dimension_id") != 0L) {
                DimTypeEnum dimTypeEnum = modelCache.getDimTypeByDimensionId(dimId).getDimTypeEnum();
                if (dimTypeEnum == DimTypeEnum.From || dimTypeEnum == DimTypeEnum.Route) {
                    continue;
                } else {
                    // For dimension rows the view list is rebuilt from scratch from the ids that
                    // getViewIds returns for the row.
                    DynamicObjectCollection dimviews = dimRef.getDynamicObjectCollection("dimmembers");
                    dimviews.clear();
                    for (Long viewId : getViewIds(modelCache, dim)) {
                        DynamicObject viewRef = dimviews.addNew();
                        viewRef.set("view", viewId);
                        viewRef.set("view_id", viewId);
                    }
                }

            } else if (RelationTypeEnum.BASICDATA.getType().equals(type)) {
                BizModelBean bizModelBean = null;
                if (this.getId() != 0) {
                    bizModelBean = modelCache.getBizModelById(this.getId());
                }
                // Members are rebuilt from the page cache, so the cache must hold an entry for the
                // row. checkList refuses a save when a basic-data row has no members.
                DynamicObjectCollection dimbasedatas = dimRef.getDynamicObjectCollection("dimbasedatas");
                dimbasedatas.clear();
                Map<String, RelationViewBaseDatasBean> baseDataMember = getBaseDataMember(this.getPageCache(), id);
                for (Map.Entry<String, RelationViewBaseDatasBean> mapEntry : baseDataMember.entrySet()) {
                    DynamicObject baseDataRef = new DynamicObject(dimbasedatas.getDynamicObjectType());
                    RelationViewBaseDatasBean relationViewBaseDatasBean = mapEntry.getValue();
                    baseDataRef.set("bdvalue", relationViewBaseDatasBean.getBdValue());
                    baseDataRef.set("bdobjectid", dim.get("bdobjectid_l"));
                    baseDataRef.set("bdfieldnumber", dim.get("bdfieldnumber_l"));
                    boolean bdiscustomL   = dim.getBoolean("bdiscustom_l");
                    baseDataRef.set("bdiscustom", bdiscustomL?1:0);
                    // A member is enabled only when the saved model has an enabled member with the
                    // same value for this field. For a new model (id 0) or a field the cache does
                    // not know, bdenableflag is left unset.
                    if (bizModelBean != null) {
                        Map<Long, BizModelFieldBean> relationFieldBeanMap = bizModelBean.getBizModelFieldMap();
                        if (relationFieldBeanMap != null) {
                            BizModelFieldBean relationFieldBean = relationFieldBeanMap.get(id);
                            if (relationFieldBean != null) {
                                List<RelationFieldBaseDatasBean> relationFieldDimsBeanList = relationFieldBean.getBaseDataMembers();
                                Optional<RelationFieldBaseDatasBean> optional = relationFieldDimsBeanList.stream().filter(q -> q.getBdEnableFlag() && q.getBdValue().equals(relationViewBaseDatasBean.getBdValue())).findFirst();
                                if (optional.isPresent()) {
                                    baseDataRef.set("bdenableflag", true);
                                }else {
                                    baseDataRef.set("bdenableflag", false);
                                }
                            }
                        }
                    }
                    dimbasedatas.add(baseDataRef);
                }
            }
            dimRef.set("model", this.getModelId());
            dimRef.set("bizmodel", 0L);
            dimRef.set("number", dim.get("dimnumber"));
            dimRef.set("name", dim.get("dimname"));
            dimRef.set("description", dim.get("dimdescription"));
            dimRef.set("type", type);
            dimRef.set("createtype", dim.get("createtype"));
            dimRef.set("basedataid", dim.getLong("bdobjectid_l"));
            dimRef.set("dimension", dim.getLong("dimension_id"));
            dimRef.set("dimension_id", dim.getLong("dimension_id"));
            dimRef.set("ismustinput", dim.get("ismustinput"));//必录项;
            dimRef.set("aggoprttype", dim.getBoolean("dynamic_calc") ? BizModelStorageTypeEnum.DYNAMIC_CALC.getValue() : BizModelStorageTypeEnum.STORED.getValue());
            // Only static-value rows keep their own data type. Every other type is stored as
            // STRING.
            if (RelationTypeEnum.NOTHING.getType().equals(type)) {
                dimRef.set("datatye", dim.get("datatype"));//静态值才有
            } else {
                dimRef.set("datatye", BizModelErDataTypeEnum.STRING.getCode());
            }
            dimRef.set("enum", dim.get("enum"));
            dimRef.set("fieldsize", dim.get("fieldsize"));
            dimRef.set("mddimtype", dim.get("mddimtype"));
            dimRef.set("isfromsource",dim.getBoolean("isfromsource"));
            dimRef.set("ismetric",dim.getBoolean("ismetric"));
            dimRef.set("reffield",dim.get("reffieldid"));
        }
        return dimRefList;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        // The priority dialog returns its choice in "selectData". A missing value saves an empty
        // priority, after which the displayed text is rebuilt.
        if ("priority".equals(actionId)) {

            Map<String,Object> returnData = (Map)closedCallBackEvent.getReturnData();
            if (returnData != null && !returnData.isEmpty()) {

                String _cacheStr = returnData.get("selectData") == null ? "" : (String) returnData.get("selectData");

                this.getModel().setValue("priorityvalue", _cacheStr);
                BizModelServiceHelper.setPriorityValue(this, "priority", true);
            }
        } else if ("field_add".equals(actionId)) {
            this.fieldDddClose((List<Map<String, Object>>) closedCallBackEvent.getReturnData());
        } else if ("field_select".equals(actionId)) {
            this.fieldSelectClose((ListSelectedRowCollection) closedCallBackEvent.getReturnData());
        } else if ("fah_field_add".equals(actionId)) {
            this.fahFieldDddClose(closedCallBackEvent);
        } else if ("enable_close".equals(actionId)) {
            this.enableClose(closedCallBackEvent);
        } else if("to_integrated_model".equals(actionId)){
            //打开联合模型
            if(closedCallBackEvent.getReturnData() == null || !(closedCallBackEvent.getReturnData() instanceof Map)){
                return;
            }
            IntegratedModeUtils.showIMForm(this,(Map) closedCallBackEvent.getReturnData());
        }
    }

    protected void enableClose(ClosedCallBackEvent closedCallBackEvent) {
        // Only acts when enableData set the flag. Other closes of an "enable_close" window are
        // ignored.
        if ("1".equals(this.getView().getPageCache().get("syncEnableModel"))) {
            try {
                Map<String,Object> returnData = (Map) closedCallBackEvent.getReturnData();
                // A job that has not finished, or a String result carrying an error, is turned
                // into an exception whose message the catch shows as a tip.
                if (!Objects.equals(returnData.get("taskend"), "true")) {
                    throw new KDBizException(ResManager.loadKDString("模型启用中，请稍后刷新查看。", "BizDataModelFormPlugin_2", "epm-epbs-formplugin"));
                }
                EpbsModelCache modelCache = getModelCache();
                String appNum = ((ModelBean) modelCache.getModel()).getSrcAppNum().toLowerCase(Locale.ENGLISH);
                Object resultData = RealTimeJobBuilder.getResultData(returnData);
                if(resultData instanceof String){
                    throw new KDBizException(resultData.toString());
                }
                Map<String, String> _resultData = (Map<String, String>)resultData;
                // An empty or null result map means success, which is logged. Otherwise the
                // message under this model's id is shown.
                if (_resultData == null || _resultData.isEmpty()) {
                    getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "BizModelServiceHelper_2", "epm-epbs-business"));
                    OperationLogUtil.writeLog(appNum, getView().getEntityId(),
                            OperationTypeEnum.ENABLE,
                            OperationMsgUtil.getEnableSucWithNumber((String) getView().getModel().getValue("number")));
                } else {
                    getView().showTipNotification(_resultData.get(String.valueOf(getId())));
                }
                this.initData();
            } catch (Exception e) {
                getView().showTipNotification(e.getMessage());
            } finally {
                // The flag is removed whatever the outcome, so a later close without a new enable
                // does nothing.
                getView().getPageCache().remove("syncEnableModel");
            }
        }
    }

    /**
     * Turns each chosen row into a static-value string field marked as coming from the source.
     * Unless the category is one of the two special ones, the code is "dim" plus regseq; regseq 5
     * gives "dim5".
     */
    protected void fahFieldDddClose(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;
            if (!listSelectedRowCollection.isEmpty()) {
                Object[] primaryKeyValues = listSelectedRowCollection.getPrimaryKeyValues();
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fah_ck_fulldimdata"
                        , "id,srcdimnumber,srcdimname,srcdimalias,regseq,dimcategory"
                        , new QFilter("id", "in", primaryKeyValues).toArray());
                List<Map<String,Object>> list = new ArrayList<>(dynamicObjects.length);
                for(DynamicObject dynamicObject : dynamicObjects){
                    Map<String,Object> map = new HashMap<>(10);
                    map.put("type", RelationTypeEnum.NOTHING.getType());
                    map.put("datatype",BizModelErDataTypeEnum.STRING.getCode());
                    String dimCategory = dynamicObject.getString("dimcategory");
                    //任意扩展/5位核算维度，使用srcdimnumber作为字段编码，去掉开头字母f
                    if("8".equals(dimCategory) || "9".equals(dimCategory)){
                        // replaceFirst removes the first "f" anywhere in the source number, so
                        // "fxx" becomes "xx".
                        map.put("dimnumber",dynamicObject.getString("srcdimnumber").replaceFirst("f",""));
                    }else{
                        map.put("dimnumber","dim"+dynamicObject.getString("regseq"));
                    }
                    map.put("dimname",dynamicObject.get("srcdimname"));
                    map.put("isfromsource",true);
                    list.add(map);
                }
                this.fieldDddClose(list);
            }
        }
    }

    protected void setValueIfNotNull(DynamicObject dynamicObject,String propertyName,Map<String,Object> data){
        // A null value in the map leaves the row's property unchanged, so a partial map only
        // updates the keys it carries.
        if(data.get(propertyName) != null) {
            dynamicObject.set(propertyName, data.get(propertyName));
        }
    }

    protected void fieldSelectClose(ListSelectedRowCollection returnData) {
        // A null selection, for example after a cancel, adds nothing.
        if (returnData != null) {


            List<FieldManageBean> fieldManageBeans = new FieldManageService(this.getModelId())
                    .getBeans(new QFilter("id", "in", returnData.getPrimaryKeyValues()));
            List<Map<String, Object>> resList = fieldManageBeans.stream().map(bean -> {
                Map<String, Object> resultMap = new HashMap<>(16);
                // reffieldid links each new row to its field-library entry, which buildDimList and
                // hyperLinkClick use later.
                resultMap.put("reffieldid",bean.getId());
                //这里跟数据建模添加关联字段属性需要匹配
                long  dimensionId = bean.getDimensionId();
                resultMap.put("dimname", bean.getName());
                resultMap.put("dimdescription", bean.getDescription());
                resultMap.put("dimnumber", bean.getNumber());
                String type = RelationTypeEnum.NOTHING.getType();
                //如果非文本类型,跟建模保持一致
                String datatype = bean.getDataType().getCode();

                if (bean.getDataType() == ModelFieldDataTypeEnum.DIMENSION) {
                    // 维度类型的字段按关联维度处理，数据以文本形式传递
                    type = RelationTypeEnum.DIMLIB.getType();
                    datatype = BizModelErDataTypeEnum.STRING.getCode();
                } else if (bean.getDataType() == ModelFieldDataTypeEnum.BASEDATA) {
                    type = RelationTypeEnum.BASICDATA.getType();
                    datatype = BizModelErDataTypeEnum.STRING.getCode();
                    resultMap.put("basedataval", bean.getBaseDatas().stream().map(RelationFieldBaseDatasBean::getBdValue).collect(Collectors.toList()));
                }
                if (dimensionId != 0L) {
                    resultMap.put("dimension", dimensionId);
                }
                resultMap.put("ismustinput", bean.isMustInput());
                resultMap.put("datatype", datatype);
                resultMap.put("type", type);
                resultMap.put("ismetric", bean.isMetric());
                // Dimension fields are flagged as sourced from a dimension and take dynamic
                // calculation from isDynamicCalc. Other fields take isMetricDynamicCalc.
                if (RelationTypeEnum.DIMLIB.getType().equals(type)) {
                    resultMap.put("sourcedim", "1");
                    resultMap.put("dynamic_calc", bean.isDynamicCalc());
                } else {
                    resultMap.put("dynamic_calc", bean.isMetricDynamicCalc());
                }
                if (RelationTypeEnum.DIMLIB.getType().equals(type)) {
                    DimensionBean dimensionBean = EpbsModelCacheHelper.get(getModelId()).getDimensionById(bean.getDimensionId());
                    resultMap.put("dimtable", dimensionBean.getNumber());
                    // Views are passed as a comma-joined id string, which fieldDddClose splits
                    // back into longs.
                    resultMap.put("dimview", bean.getViewIds().stream().map(e -> e + "").collect(Collectors.joining(",")));
                } else if (!RelationTypeEnum.BASICDATA.getType().equals(type)) {
                    // 静态值
                    if (RelationTypeEnum.NOTHING.getType().equals(type)) {
                        resultMap.put("dimtable", "");
                        resultMap.put("enum", bean.getEnumId());
                        resultMap.put("fieldsize", bean.getFieldSize());
                    }
                }
                return resultMap;
            }).collect(Collectors.toList());
            this.fieldDddClose(resList);
        }
    }

    /**
     * 字段关闭
     *
     * @param returnData 字段管理数据
     */
    protected void fieldDddClose(List<Map<String, Object>> returnData) {
        // Returned field maps are matched to grid rows by code. When codes repeat in the grid, the
        // last row with that code wins. Matched rows only get non-null values, and a synced row
        // keeps its data type. Every map must carry "type", which is read with toString.
        if (returnData != null) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dimlist");
            Map<String, DynamicObject> rowMap = entryEntity.stream().collect(Collectors.toMap(o -> o.getString("dimnumber"), o -> o, (o1, o2) -> o2));
            List<Map<String, Object>> newFieldList = new ArrayList<>(10);
            //关闭的字段进行分类，已存在字段更新相关属性，未存在字段新增行
            returnData.forEach(field -> {
                DynamicObject dynamicObject = rowMap.get((String) field.get("dimnumber"));
                if (dynamicObject != null) {
                    setValueIfNotNull(dynamicObject,"dimdescription",field);
                    //已同步的字段不修改数据类型
                    if (!dynamicObject.getBoolean("issync")){
                        setValueIfNotNull(dynamicObject,"datatype",field);
                    }
                    setValueIfNotNull(dynamicObject,"ismustinput",field);
                    setValueIfNotNull(dynamicObject,"dynamic_calc",field);
                    setValueIfNotNull(dynamicObject,"ismetric",field);
                    // 来自与用户新增则覆盖字段名称
                    if(BizModelCreateTypeEnum.NEW_FIELD.getValue().equals(dynamicObject.getString("createType"))){
                        setValueIfNotNull(dynamicObject,"dimname",field);
                    }
                    setValueIfNotNull(dynamicObject,"isfromsource",field);
                } else {
                    newFieldList.add(field);
                }
            });
            int clickRow = 0;
            if (!newFieldList.isEmpty()) {
                // New rows are created in one batch and filled in map order. Each gets a generated
                // id, which keys its cached basic-data members and combo list.
                int[] rows = this.getModel().batchCreateNewEntryRow("dimlist", newFieldList.size());
                long modelId = this.getModelId();
                EpbsModelCache modelCache = this.getModelCache();
                for (int i = 0; i < newFieldList.size(); i++) {
                    Map<String, Object> map = newFieldList.get(i);
                    int row = rows[i];
                    DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("dimlist", row);
                    long id = GlobalIdUtil.genGlobalLongId();
                    entryRowEntity.set("id", id);
                    String type = map.get("type").toString();
                    if (RelationTypeEnum.BASICDATA.getType().equals(type)) {
                        List<String> member = (List) map.get("basedataval");
                        Map<String, RelationViewBaseDatasBean> dbMemberhashMap = new LinkedHashMap<>(member.size());
                        for (String s : member) {
                            RelationViewBaseDatasBean relationViewBaseDatasBean = new RelationViewBaseDatasBean();
                            String vid = GlobalIdUtil.genStringId();
                            relationViewBaseDatasBean.setBdVid(vid);
                            relationViewBaseDatasBean.setBdValue(s);
                            relationViewBaseDatasBean.setBdEnableFlag(false);
                            relationViewBaseDatasBean.setBdVflag("0");
                            dbMemberhashMap.put(vid, relationViewBaseDatasBean);
                        }
                        // Members are cached with flag "0" and disabled, and only when the list is
                        // not empty. An empty list leaves no cache entry, so checkList later stops
                        // the save.
                        if (!member.isEmpty()) {
                            cacheBaseDataMember(this.getPageCache(), dbMemberhashMap, id);
                        }
                        //下拉数据
                        SelectedBaseData selectedBaseData = new SelectedBaseData();
                        selectedBaseData.setId((Long) map.get("bdobjectid"));
                        selectedBaseData.setName((String) map.get("bdfieldname"));
                        List<FieldF7DyInfo> fieldF7DyInfoList = RelationPluginHelper.initCombo(this,selectedBaseData,"basedatafield");
                        this.setComboxPagCache(id, fieldF7DyInfoList);
                        map.put("fieldsize", 100);
                        map.put("datatype", BizModelErDataTypeEnum.STRING.getCode());
                    } else if (RelationTypeEnum.DIMLIB.getType().equals(type)) {
                        QFilter qFilter;
                        // The dimension is found by id when the map has one, and otherwise by
                        // model and the field's code. If none is found, the dimension columns stay
                        // empty and checkList reports the row.
                        if (map.get("dimension") != null) {
                            qFilter = new QFilter("id", "=", map.get("dimension"));
                        } else {
                            qFilter = new QFilter("model", "=", modelId).and("number", "=", map.get("dimnumber"));
                        }
                        DynamicObject dimension = BusinessDataServiceHelper.loadSingle(this.getMetaDataEntity(this.getView(), "epbs_dimension"),
                                "id,number,shortnumber,name,description,dtypeid.name,dtypeid.shortnumber,dtypeid.type", qFilter.toArray());
                        if (dimension != null) {
                            // A dimension row gets a second generated id here, replacing the one
                            // set when the row was created.
                            entryRowEntity.set("id", GlobalIdUtil.genGlobalLongId());
                            entryRowEntity.set("dimension", dimension);
                            entryRowEntity.set("dimension_id", dimension.getLong("id"));
                            entryRowEntity.set("shortnumber", dimension.get("shortnumber"));
                            entryRowEntity.set("dimtype", dimension.get("dtypeid.name"));
                            entryRowEntity.set("ismustinput", true);

                            Object dimView = map.get("dimview");
                            if (dimView != null) {
                                this.getModel().setValue("dimview", Arrays.stream(dimView.toString().split(",")).map(IDUtils::toLong).toArray(), row);
                            } else {
                                setDefaultView(entryRowEntity, row, modelCache, dimension.getLong("id"));
                            }

                        }
                        map.put("fieldsize", 100);
                        map.put("datatype", BizModelErDataTypeEnum.STRING.getCode());
                    }
                    // Field size rules: ENUMTP gets 100, any other non-string type gets 0, and a
                    // string without a size gets 50. Basic-data and dimension rows already carry
                    // 100 and keep it. A numeric static field ends with 0.
                    BizModelErDataTypeEnum datatype = BizModelErDataTypeEnum.getBizModelErTypeEnum((String) map.get("datatype"));
                    if(datatype == BizModelErDataTypeEnum.ENUMTP){
                        map.put("fieldsize",100);
                    }else if(datatype != BizModelErDataTypeEnum.STRING){
                        map.put("fieldsize",0);
                    }
                    map.putIfAbsent("fieldsize", 50);
                    Arrays.asList("dynamic_calc", "ismustinput", "datatype", "dimnumber", "ismetric", "dimname", "type", "dimdescription", "fieldsize", "isfromsource")
                            .forEach(key -> entryRowEntity.set(key, map.get(key)));

                    // Basic-data keys are written to the row with a "_l" suffix, so "bdfieldname"
                    // lands in "bdfieldname_l".
                    Arrays.asList("bdobjectid", "bdshowfieldnumber", "bdfieldname", "bdobjectname", "basedataval", "bdfieldnumber", "bdiscustom")
                            .forEach(key -> entryRowEntity.set(key + "_l", map.get(key)));
                    this.getModel().setValue("enum",map.get("enum"),row);
                    //传递关联维度
                    this.getModel().setValue("reffieldid",map.get("reffieldid"),row);
                    //新字段标识
                    this.getModel().setValue("createtype", BizModelCreateTypeEnum.NEW_FIELD.getValue(), row);
                    MDDimTypeEnum mdDimTypeEnum = MDDimTypeEnum.getMDDimTypeEnum(type, entryRowEntity.getBoolean("ismetric"));
                    entryRowEntity.set("mddimtype", mdDimTypeEnum.getType());
                    // EXDEND rows never use dynamic calculation, whatever the map carried.
                    if(mdDimTypeEnum == MDDimTypeEnum.EXDEND){
                        entryRowEntity.set("dynamic_calc", false);
                    }
                    // The last new row becomes the clicked row. When only existing rows were
                    // updated, the current row stays selected.
                    clickRow = row;
                }
            }else{
                //记录行
                clickRow = this.getModel().getEntryCurrentRowIndex("dimlist");
            }
            this.getView().updateView("dimlist");
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("dimlist");
            // Clicking and selecting the row before setDimInfo makes the detail panel and the
            // click cache follow the row just added or updated.
            entryGrid.entryRowClick(clickRow);
            entryGrid.selectRows(clickRow);
            this.setDimInfo();
            //设置锁定不可编辑
            this.lockDimList();
            this.lockDim();
            this.cacheClickField();
        }
    }

    /**
     * 打开导入维度字段的界面
     */
    protected void fieldImport() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(this.getMetaDataEntity(this.getView(), "epbs_re_field_import"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("modelId", this.getModelId());
        // Imported fields come back through the same "field_add" callback as the field-add form,
        // so fieldDddClose handles them.
        CloseCallBack callBack = new CloseCallBack(this.getPlugin(), "field_add");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dimlist");
        // Describes existing rows to the import form, keyed by code with the first row kept for a
        // repeated code. issync is passed as "isenable".
        Map<String, Map<String, Object>> fieldMap = entryEntity.stream().collect(Collectors.toMap(o -> o.getString("dimnumber"), o -> {
            Map<String, Object> field = new HashMap<>(16);
            field.put("isenable",o.getBoolean("issync"));
            field.put("type",o.getString("type"));
            field.put("datatype",o.getString("datatype"));
            field.put("ismetric",o.getString("ismetric"));
            return field;
        }, (o1,o2)->o1));
        showParameter.setCustomParam("fieldMap", fieldMap);
        showParameter.setCustomParam("isUseMultiCube", isMultiModel());
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        String entryGridKey = ((EntryGrid) evt.getSource()).getKey();
        if("dimlist".equals(entryGridKey)){
            // Only the dimlist grid is handled. Dimension and basic-data rows also store the
            // clicked row id in the click cache.
            DynamicObject entryRowEntity = this.getDimListCurrentDy();
            String type = entryRowEntity.getString("type");
            setDimInfo();
            if (RelationTypeEnum.DIMLIB.getType().equals(type)) {
                this.cacheClickField();
            }else if (RelationTypeEnum.BASICDATA.getType().equals(type)) {
                this.cacheClickField();
            }
        }
    }

    @Override
    protected void setDimInfo(){
        super.setDimInfo();
        this.lockDim();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String column = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        // A code link on a row linked to the field library opens that entry. Every other link goes
        // to the parent.
        if ("dimnumber".equals(column)) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("dimlist", rowIndex);
            long reffieldid = entryRowEntity.getLong("reffieldid");
            if(reffieldid != 0L){
                this.openFieldViewEditPage(reffieldid);
                return;
            }
        }
        super.hyperLinkClick(hyperLinkClickEvent);
    }

    /**
     * 打开字段管理界面
     * @param reffieldid
     */
    protected void openFieldViewEditPage(Long reffieldid){
        BaseShowParameter formShowParameter = FormShowParameterUtil.getBaseFormShowParameter(this.getView()
                ,new FieldManageService(this.getModelId()).getFormId()
                ,ShowType.Modal,null,null,null,this.getModelId());
        formShowParameter.setPkId(reffieldid);
        // The entry opens in view status, so it cannot be edited from here.
        formShowParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void showDoWdKu(Long focusNodeId) {

        Long id = getId();
        // An unsaved model has no id and gets a tip instead of the dimension manager.
        if (IDUtils.isNull(id)) {
            getView().showTipNotification(ResManager.loadKDString("请先保存模型。", "BizModelDomainFormPlugin_11", "epm-epbs-formplugin"));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(this.getMetaDataEntity(this.getView(), "epbs_dimension_manager"));
        // The page id combines this page, the form id and the model id, so each model gets its own
        // page id.
        formShowParameter.setPageId(getView().getPageId() + formShowParameter.getFormId() + id);
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, getView(), this.getBizAppId());
        formShowParameter.setCustomParam("bizModelId", id);
        formShowParameter.setCustomParam("bizModelIdOrBusId", id);   //业务模型id
        if (focusNodeId != null) {
            formShowParameter.setCustomParam("dimensionId", focusNodeId);
            formShowParameter.setCustomParam("focusNodeId", focusNodeId);
        }
        formShowParameter.setCustomParam("refBizModelId", id);
        formShowParameter.setCustomParam("isRelationJumpFlag", true);
        OrmLocaleValue tilte = (OrmLocaleValue) this.getModel().getValue("name");
        formShowParameter.setCaption(ResManager.loadKDString(String.format(ResManager.loadKDString("维度管理-%s模型", "BizModelDomainFormPlugin_21", "epm-epbs-formplugin"), tilte.getDefaultItem()), "BizModelDomainFormPlugin_8", "epm-epbs-formplugin"));
        this.getView().showForm(formShowParameter);
    }

    @Override
    protected void setDimInfo(DynamicObject entryRowEntity) {
        // Mirrors the chosen row into the "a_" detail fields. A row without a datatype shows
        // NUMBER. A null row clears both detail grids instead.
        super.setDimInfo(entryRowEntity);
        if (entryRowEntity != null) {
            String type = entryRowEntity.getString("type");
            this.getModel().setValue("a_type", entryRowEntity.getString("type"));
            String datatype = entryRowEntity.getString("datatype");
            if (datatype == null) {
                datatype = BizModelErDataTypeEnum.NUMBER.getCode();
            }
            this.getModel().setValue("a_datatype", datatype);
            this.getModel().setValue("a_enum",entryRowEntity.get("enum"));
            this.getModel().setValue("a_fieldsize", entryRowEntity.get("fieldsize"));
            this.getModel().setValue("a_issync", entryRowEntity.get("issync"));
            this.getModel().setValue("a_reffieldid",entryRowEntity.get("reffieldid"));
            // The basic-data detail fields are set inside beginInit/endInit, so loading them does
            // not trigger their change handling.
            this.getModel().beginInit();
            if (RelationTypeEnum.BASICDATA.getType().equals(type)) {
                this.getModel().setValue("basedata", entryRowEntity.get("bdobjectname_l"));
                long fieldId = entryRowEntity.getLong("id");
                // The combo list comes from the page cache under the row id. When none is cached
                // it is built and then cached. The combo's show field numbers are matched against
                // bdshowfieldnumber_l, and the match, or null when there is none, is cached.
                List<FieldF7DyInfo> fieldF7DyInfoList = this.getComboxPagCache(fieldId);
                if(fieldF7DyInfoList != null) {
                    List<ComboItem> apps = new ArrayList<>(fieldF7DyInfoList.size());
                    ComboEdit comboEdit = (ComboEdit) this.getControl("basedatafield");
                    for (FieldF7DyInfo fieldF7DyInfo : fieldF7DyInfoList) {
                        apps.add(new ComboItem(new LocaleString(fieldF7DyInfo.getFieldName()), fieldF7DyInfo.getShowFieldNumber()));
                    }
                    comboEdit.setComboItems(apps);
                }else{
                    SelectedBaseData selectedBaseData = new SelectedBaseData();
                    selectedBaseData.setId(entryRowEntity.getLong("bdobjectid_l"));
                    selectedBaseData.setName(entryRowEntity.getString("bdfieldname_l"));
                    fieldF7DyInfoList = RelationPluginHelper.initCombo(this,selectedBaseData,"basedatafield");
                    this.setComboxPagCache(fieldId, fieldF7DyInfoList);
                }
                String basedatafield = entryRowEntity.getString("bdshowfieldnumber_l");
                this.getModel().setValue("basedatafield",basedatafield );
                this.setBaseDataMemberlistInfo(fieldId);
                FieldF7DyInfo fieldF7DyInfo = fieldF7DyInfoList.stream().filter(q -> q.getShowFieldNumber()
                        .equals(basedatafield)).findFirst().orElse(null);
                this.cacheFieldF7DyInfo(fieldF7DyInfo);
            }
            this.getModel().endInit();
        } else {
            this.getModel().deleteEntryData("entryentity");
            this.getModel().deleteEntryData(BASEDATA_ENTRYENTITY);
        }
    }

    private void lockViewByEnable() {
        // An enable value of "1" locks the save, enable and edit controls and opens disable. Any
        // other value does the reverse.
        boolean enable = "1".equals(String.valueOf(this.getModel().getValue("enable")));
        this.getView().setEnable(!enable, "btn_multisave", "saveandenable", "btn_save", "btn_enable", "baseinfoap", "dimlist");
        this.getView().setEnable(enable, "btn_disable");
    }

    public boolean isMultiModel() {
        return this.getModelType().isMuitlModel();
    }

    private void lockDim() {
    }

    private boolean isFromDomain(DynamicObject dynamicObject) {
        // Rows inherited from the business domain are the ones beforeDeleteRow refuses to delete.
        return BizModelCreateTypeEnum.BUSINESSDIM.getValue().equals(dynamicObject.getString("createtype"));
    }

    @Override
    protected void lockDimList(){
        super.lockDimList();
    }

    /**
     * Detail fields copied back to the current row only when they are not empty.
     */
    private static final List<String> mulistList = Arrays.asList("a_dimname", "basedata", "basedatafield");

    /**
     * Detail fields copied back through the parent's setRowData.
     */
    private static final List<String> dimListFields = Arrays.asList("a_datatype", "a_fieldsize", "a_enum");

    /**
     * Basic-data detail fields stored on the current row under the same name plus "_l".
     */
    private static final List<String> baseDataFields = Arrays.asList("bdshowfieldnumber", "bdfieldname", "bdobjectname", "bdfieldnumber","bdiscustom","basedataval","bdobjectid");

    /**
     * Page cache key that holds the id of the last clicked dimlist row, as JSON.
     */
    private static final String CLICK_CACHE = "CLICK_CACHE";

    @Override
    protected void setRowData(String field) {
        // Any other field is ignored. For example "bdfieldname" writes "bdfieldname_l" on the
        // current row, an empty "a_dimname" is skipped, and "a_fieldsize" goes to the parent.
        if(!mulistList.contains(field) && !dimListFields.contains(field) && !baseDataFields.contains(field)){
            return;
        }
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("dimlist");
        DynamicObject entryRowEntity = this.getDimListCurrentDy();
        if (entryRowEntity != null) {
            if(mulistList.contains(field)){
                Object value = this.getModel().getValue(field);
                if(ObjectUtils.isEmpty(value)){
                    return;
                }
            }
            if(baseDataFields.contains(field)){
                this.getModel().setValue(field+"_l",this.getModel().getValue(field),entryCurrentRowIndex);
            }else{
                super.setRowData(field);
            }
        }
    }


    @Override
    protected void initNewDimRow(DynamicObject entryRowEntity, DynamicObject dimension) {
        // Rows added as new dimensions are mandatory and NORMAL. For multidimensional models they
        // also default to dynamic calculation.
        super.initNewDimRow(entryRowEntity, dimension);
        entryRowEntity.set("ismustinput",true);
        entryRowEntity.set("mddimtype", MDDimTypeEnum.NORMAL.getType());

        // 多立方创建的模型的默认动态计算为是
        if(isMultiModel()){
            entryRowEntity.set("dynamic_calc",true);
        }
    }

    protected LinkedHashMap<String, List<String>> getSelectedIdsFromCache(@NotNull IPageCache pageCache,String keyCache) {
        // The cached text is Base64 of gzip-compressed JSON and is decoded in that order. A
        // missing or empty entry gives a new empty map. Parsing into LinkedHashMap keeps the key
        // order of the JSON.
        String _cacheStr = pageCache.get(keyCache);
        LinkedHashMap<String, List<String>> selectDatas;
        if (StringUtils.isNotEmpty(_cacheStr)) {
            _cacheStr       = GZIPUtils.uncompressToString((byte[]) SerializationUtils.deSerializeFromBase64(_cacheStr));
            selectDatas     = JSON.parseObject(_cacheStr, LinkedHashMap.class);
        } else {
            selectDatas     = new LinkedHashMap<>();
        }
        return selectDatas;
    }

    public void cacheClickField(){
        // Stores the current row's id. A row whose id is 0 is not stored, and the previous value
        // stays.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("dimlist");
        DynamicObject listRowEntity  = this.getModel().getEntryRowEntity("dimlist",rowIndex);
        String filedId   = String.valueOf(listRowEntity.get("id"));
        if(!"0".equals(filedId)){
            BizModelErClickRowCache cache = new BizModelErClickRowCache();
            cache.setFiledId(filedId);
            this.getPageCache().put(CLICK_CACHE,SerializationUtils.toJsonString(cache));
        }
    }

    /**
     * 打开优先级设置界面
     * @param key
     */
    private void showPriorityEdit(String key) {
        // Sends the candidate dimensions as JSON together with the current priorityvalue. The
        // callback key is the control key "priority", which closedCallBack matches.
        String jsonString = SerializationUtils.toJsonString(createPriorityDimMap());
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(this.getMetaDataEntity(this.getView(), "epbs_priorityref"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
        formShowParameter.setCustomParam("dimlist", jsonString);
        formShowParameter.setCustomParam(PRIORITY_CACHE, this.getModel().getValue("priorityvalue"));
        formShowParameter.setPageId(this.getView().getPageId() + formShowParameter.getFormId());
        formShowParameter.setStatus(OperationStatus.EDIT);
        this.getView().showForm(formShowParameter);
    }

    private List<Map<String, String>> createPriorityDimMap() {
        // Only rows with a dimension whose dimension type has a data type are offered for
        // priority.
        List<Map<String, String>> result = new ArrayList<>();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dimlist");
        for (DynamicObject dim : entryEntity) {
            if (dim.getLong("dimension_id")!=0 && DimTypeCacheHelper.get().getDimTypeById(dim.getLong("dimension.dtypeid_id")).getDimTypeEnum().hasDataType()) {
                Map<String, String> map   = new HashMap<>();
                map.put("id", dim.getString("dimension_id"));
                map.put("dimnumber_l", dim.getString("dimnumber"));
                map.put("dimname_l", dim.getString("dimname"));
                map.put("dimtype_l", dim.getString("dimtype"));
                map.put("dimdescription_l", dim.getString("dimdescription"));
                map.put("source_l", dim.getString("source"));
                result.add(map);
            }
        }
        return result;
    }

    @Override
    protected QFilter getDimSelectQfiter() {
        // Dimensions already in the grid are excluded by code. Once the model has data in the
        // database, the choice is also limited to enabled dimension types of the source app listed
        // in existCubeTypeList. When no such type is found, that limit is not added.
        QFilter qFilter = super.getDimSelectQfiter();
        qFilter.and(new QFilter("number","not in",this.getModel().getEntryEntity("dimlist").stream().map(o->o.getString("dimnumber")).collect(Collectors.toList())));
        boolean existCube = BizModelServiceHelper.isBizModelExistDataInDb(this.getModelId(), this.getId());
        EpbsModelCache modelCache = this.getModelCache();
        if(existCube) {
            BaseModelBean model = modelCache.getModel();
            QFilter _qFilter = new QFilter("appnumber", "=", model.getSrcAppNum()).and("status", "=", "1").and("type","in",BizModelServiceHelper.existCubeTypeList);
            Set<Long> typeSet = QueryServiceHelper.query("epbs_dimtype", "id", _qFilter.toArray()).stream().map(c -> c.getLong("id")).collect(Collectors.toSet());
            if (!typeSet.isEmpty()) {
                qFilter.and(new QFilter("dtypeid", "in", typeSet));
            }
        }
        return qFilter;
    }

}
