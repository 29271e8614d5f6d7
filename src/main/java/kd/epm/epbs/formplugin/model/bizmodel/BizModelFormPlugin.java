/*
 * Base form plug-in for editing a business model and its field rows (the "dimlist" entry), with
 * subclasses supplying the model type, default dimension types, storage entity, row loading, row
 * building and enabling. On new data it reads the model, id and domain from the form's custom
 * parameters. initData then loads the stored model and fills dimlist: rows are cloned with fresh
 * ids when copying, and missing default dimensions are added when the type reports isMuitlModel.
 * It then locks rows by how they were created and selects the first row so the detail panel shows
 * its views. Changing a row's dimension refills that row and gives it the dimension's default
 * view, and subclasses may opt in to copying detail fields back to the row or refreshing the
 * panel. Saving writes the model and rows through the model service, reloads everything from the
 * store and clears the changed flag.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelService;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelCreateTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.util.CloneHelper;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public abstract class BizModelFormPlugin extends AbstractBaseFormPlugin implements RowClickEventListener, HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid dimList = this.getControl("dimlist");
        dimList.addRowClickListener(this);
        dimList.addHyperClickListener(this);
        BasedataEdit dimension = this.getControl("dimension");
        // Each dimension lookup is narrowed to the current model and excludes the From and Route
        // dimension types; see getDimSelectQfiter.
        dimension.addBeforeF7SelectListener(evt -> evt.addCustomQFilter(this.getDimSelectQfiter()));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The custom parameters are written before initData runs, because getId and
        // getBusinessdomainid read pkid and businessdomainid back from the data entity.
        this.getModel().setValue("model", this.getFormCustomParam("model"));
        this.getModel().setValue("pkid", IDUtils.toLong(this.getFormCustomParam("id")));
        this.getModel().setValue("businessdomainid", IDUtils.toLong(this.getFormCustomParam("businessdomainid")));
        this.initData();
    }

    public long getId() {
        // A pkid of 0 marks a new model for initData and buildBizModel.
        return this.getModel().getDataEntity().getLong("pkid");
    }

    public long getBusinessdomainid() {
        return this.getModel().getDataEntity().getLong("businessdomainid");
    }

    public boolean isCopy() {
        // A copy needs both the isCopy flag and a pkid that still equals the id passed in; once
        // save writes a different pkid, the form stops counting as a copy, so later saves load the
        // stored model instead of creating another one.
        return Boolean.TRUE.equals(this.getFormCustomParam("isCopy")) && this.getId() == IDUtils.toLong(this.getFormCustomParam("id"));
    }

    public boolean isDomainConsolidation() {
        // True only when the model's business domain exists and is flagged as a consolidation
        // domain.
        return QueryServiceHelper.exists(this.getMetaDataEntity(this.getView(), "epbs_businessdomain"),
                new QFilter("id", "=", this.getBusinessdomainid()).and("isconsolidation", "=", true).toArray());
    }

    protected abstract BizModelTypeEnum getModelType();

    protected abstract List<DimTypeEnum> getDefaultDimTypeList();

    protected abstract String getBizModelEntity();

    public abstract long getUnionModelId();

    public abstract void showDoWdKu(Long focusNodeId);

    public abstract void enableData(boolean isEnable);

    protected BizModelService getBizModelService() {
        // A new service is built on each call, bound to the current model id.
        return new BizModelService(this.getModelId());
    }

    /**
     * Loads the stored model (none when new), its base info, then the field rows and the current row's details.
     */
    public void initData() {
        long id = this.getId();
        // Id 0 means nothing is stored, so setBaseInfo gets null and leaves the header fields
        // untouched.
        DynamicObject bizModel = id == 0 ? null : BusinessDataServiceHelper.loadSingle(id, this.getBizModelEntity());
        this.setBaseInfo(bizModel);
        this.initDimList();
        // Selecting row 0 also refreshes the detail panel; with no rows the panel is just cleared.
        this.clickRow(0);
    }

    protected void setBaseInfo(DynamicObject bizModel) {
        // Copies the header fields from the stored model; the stored field "type" feeds the form
        // field "modeltype".
        if (bizModel != null) {
            this.getModel().setValue("number", bizModel.get("number"));
            this.getModel().setValue("name", bizModel.get("name"));
            this.getModel().setValue("modeltype", bizModel.get("type"));
            this.getModel().setValue("businessdomainid", bizModel.getLong("businessdomainid_id"));
        }
    }

    public void initDimList() {
        // loadDimList may return null, meaning no stored rows; an empty array is then shown
        // instead.
        DynamicObject[] dimList = this.loadDimList();
        // When copying, the rows are cloned with new ids and disabled, so the copy never shares
        // row ids with its source.
        if (dimList != null && this.isCopy()) {
            dimList = this.cloneDimListDataWithCopyOp(dimList);
        }
        this.setDimListData(dimList == null ? new DynamicObject[0] : dimList);
        // Missing default dimensions are only added when loadDimList returned null, not when it
        // returned an empty array.
        if (dimList == null && this.getModelType().isMuitlModel()) {
            this.createLackDimList();
        }
        this.getView().updateView("dimlist");
    }

    protected abstract DynamicObject[] loadDimList();

    public void setDimListData(DynamicObject[] dimList) {
        // The entry is cleared before exactly one row is created per source object, so rows[i]
        // pairs with dimList[i]; locking runs last because it reads the final rows.
        this.getModel().deleteEntryData("dimlist");
        int[] rows = this.getModel().batchCreateNewEntryRow("dimlist", dimList.length);
        for (int i = 0; i < rows.length; i++) {
            this.setDimRow(dimList[i], this.getModel().getEntryRowEntity("dimlist", rows[i]), rows[i]);
        }
        this.lockDimList();
    }

    /**
     * Fills the views and the storage type a row takes from a domain reference ("dimviews") or a stored field ("dimmembers").
     */
    public void setDimRow(DynamicObject dimRef, DynamicObject row, int rowIndex) {
        // Example: a reference carrying "dimviews" reads its view ids from that collection,
        // otherwise "dimmembers" is used, and each element's "view_id" becomes one selected view.
        String viewKey = dimRef.containsProperty("dimviews") ? "dimviews" : "dimmembers";
        Object[] viewIds = dimRef.getDynamicObjectCollection(viewKey).stream().map(v -> v.get("view_id")).toArray();
        this.getModel().setValue("dimview", viewIds, rowIndex);
        // dynamic_calc is true only when aggoprttype equals the DYNAMIC_CALC storage value; any
        // other or empty value gives false.
        row.set("dynamic_calc", BizModelStorageTypeEnum.DYNAMIC_CALC.getValue().equals(dimRef.getString("aggoprttype")));
    }

    protected DynamicObject[] cloneDimListDataWithCopyOp(DynamicObject[] src) {
        // Only the new object is changed; the source rows keep their ids.
        return CloneHelper.clone(src, (oldDy, newDy) -> this.changeDimListDataIdWithCopy(newDy));
    }

    protected void changeDimListDataIdWithCopy(DynamicObject newDy) {
        // A fresh global id and a disabled state make the cloned row a separate row that is not
        // yet enabled.
        newDy.set("id", GlobalIdUtil.genGlobalLongId());
        newDy.set("isenable", false);
    }

    /**
     * Adds a row for each default dimension type that no row covers yet, taking the model's first dimension of that type.
     */
    protected void createLackDimList() {
        EpbsModelCache modelCache = this.getModelCache();
        // Rows without a dimension (dimension_id 0) are skipped when collecting the types already
        // present.
        List<DimTypeEnum> present = this.getModel().getEntryEntity("dimlist").stream().filter(o -> o.getLong("dimension_id") != 0)
                .map(o -> modelCache.getDimTypeByDimensionId(o.getLong("dimension_id")).getDimTypeEnum()).collect(Collectors.toList());
        for (DimTypeEnum type : this.getDefaultDimTypeList()) {
            // The first dimension of the type in the cache map's iteration order is taken; a type
            // with no dimension in the model is skipped.
            DimensionBean dim = modelCache.getDimensionMap().values().stream()
                    .filter(d -> d.getDimType().getDimTypeEnum() == type).findFirst().orElse(null);
            if (present.contains(type) || dim == null) {
                continue;
            }
            int row = this.getModel().createNewEntryRow("dimlist");
            DynamicObject entryRow = this.getModel().getEntryRowEntity("dimlist", row);
            // The full dimension is loaded from storage so that initNewDimRow can read its number
            // and name.
            this.initNewDimRow(entryRow, BusinessDataServiceHelper.loadSingle(dim.getId(), this.getMetaDataEntity(this.getView(), "epbs_dimension")));
            this.setDefaultView(entryRow, row, modelCache, dim.getId());
        }
    }

    protected void initNewDimRow(DynamicObject entryRowEntity, DynamicObject dimension) {
        // An existing row id is kept and only a row with id 0 gets a new global id, so choosing a
        // new dimension on a saved row keeps the row's identity.
        if (entryRowEntity.getLong("id") == 0) {
            entryRowEntity.set("id", GlobalIdUtil.genGlobalLongId());
        }
        entryRowEntity.set("dimension", dimension);
        entryRowEntity.set("dimnumber", dimension.getString("number"));
        entryRowEntity.set("dimname", dimension.get("name"));
        entryRowEntity.set("type", RelationTypeEnum.DIMLIB.getType());
        // createtype is only defaulted when empty, so a row that already has a creation type keeps
        // it.
        if (StringUtils.isEmpty(entryRowEntity.getString("createtype"))) {
            entryRowEntity.set("createtype", BizModelCreateTypeEnum.ADDDMIN.getValue());
        }
    }

    protected void setDefaultView(DynamicObject entryRowEntity, int row, EpbsModelCache modelCache, long dimensionId) {
        // Replaces the row's views with just the default view; when there is no default view, the
        // current selection is left as it is.
        ViewBean view = modelCache.getDefaultView(dimensionId);
        if (view != null) {
            this.getModel().setValue("dimview", new Object[]{view.getId()}, row);
        }
    }

    protected List<Long> getViewIds(EpbsModelCache modelCache, DynamicObject dim) {
        // Ids whose view is no longer in the model cache are dropped, so setDimInfo never looks up
        // a missing view.
        return dim.getDynamicObjectCollection("dimview").stream().map(v -> v.getLong("fbasedataid_id"))
                .filter(id -> modelCache.getViewById(id) != null).collect(Collectors.toList());
    }

    protected void lockDimList() {
        EpbsModelCache modelCache = this.getModelCache();
        DynamicObjectCollection rows = this.getModel().getEntryEntity("dimlist");
        for (int i = 0; i < rows.size(); i++) {
            this.lockDimRow(modelCache, rows.get(i), i);
        }
    }

    /**
     * Synced rows and rows inherited from the domain keep their number, type and dimension; only dimension-type rows take a
     * dimension and views.
     */
    protected void lockDimRow(EpbsModelCache modelCache, DynamicObject row, int index) {
        String createType = row.getString("createtype");
        // Example: a row with createtype CONSOLIDATION and type DIMLIB gets its number, type and
        // dimension locked, but its views stay editable.
        boolean locked = row.getBoolean("issync") || BizModelCreateTypeEnum.BUSINESSDIM.getValue().equals(createType)
                || BizModelCreateTypeEnum.CONSOLIDATION.getValue().equals(createType);
        String type = row.getString("type");
        boolean dimType = RelationTypeEnum.DIMLIB.getType().equals(type) || RelationTypeEnum.MODEL.getType().equals(type);
        this.getView().setEnable(!locked, index, "dimnumber", "type");
        this.getView().setEnable(!locked && dimType, index, "dimension");
        this.getView().setEnable(dimType, index, "dimview");
    }

    protected void clickRow(int index) {
        // An index past the last row selects nothing, but setDimInfo still runs on whatever row is
        // current, which on an empty list clears the panel.
        if (index < this.getModel().getEntryRowCount("dimlist")) {
            this.getModel().setEntryCurrentRowIndex("dimlist", index);
            ((EntryGrid) this.getControl("dimlist")).selectRows(index);
        }
        this.setDimInfo();
    }

    protected DynamicObject getDimListCurrentDy() {
        int index = this.getModel().getEntryCurrentRowIndex("dimlist");
        // Out-of-range indexes, including -1 for no current row, yield null.
        return index < 0 || index >= this.getModel().getEntryRowCount("dimlist") ? null : this.getModel().getEntryRowEntity("dimlist", index);
    }

    protected void setDimInfo() {
        this.setDimInfo(this.getDimListCurrentDy());
    }

    /**
     * Shows the row's name and its views in the detail panel.
     */
    protected void setDimInfo(DynamicObject entryRowEntity) {
        // The detail entry is cleared first, so a null row leaves an empty panel rather than the
        // previous row's views.
        this.getModel().deleteEntryData("entryentity");
        if (entryRowEntity == null) {
            return;
        }
        // The name is written between beginInit and endInit, so the model treats it as
        // initialisation rather than as a user edit.
        this.getModel().beginInit();
        this.getModel().setValue("a_dimname", entryRowEntity.get("dimname"));
        this.getModel().endInit();
        EpbsModelCache modelCache = this.getModelCache();
        for (Long viewId : this.getViewIds(modelCache, entryRowEntity)) {
            int row = this.getModel().createNewEntryRow("entryentity");
            this.getModel().getEntryRowEntity("entryentity", row).set("viewnumber", modelCache.getViewById(viewId).getNumber());
        }
        this.getView().updateView("entryentity");
    }

    /**
     * Hooks for subclasses: the base never copies detail fields to the row or refreshes the panel
     * on a change.
     */
    public boolean needSetRowData(String field) {
        return false;
    }

    public boolean needSetDimInfo(String field) {
        return false;
    }

    /**
     * Writes a detail field back to the current row: "a_x" to "x", "basedata" and "basedatafield" to their "_l" columns.
     */
    protected void setRowData(String field) {
        // Example: a change to "a_dimname" writes "dimname" on the current dimlist row, and
        // "basedata" writes "bdobjectname_l"; any other field name must carry a two-character
        // prefix.
        String rowField = "basedata".equals(field) ? "bdobjectname_l" : "basedatafield".equals(field) ? "bdshowfieldnumber_l" : field.substring(2);
        this.getModel().setValue(rowField, this.getModel().getValue(field), this.getModel().getEntryCurrentRowIndex("dimlist"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("dimension".equals(name)) {
            // Only the first change in the set is handled, and the row index is taken from it.
            int index = e.getChangeSet()[0].getRowIndex();
            DynamicObject row = this.getModel().getEntryRowEntity("dimlist", index);
            DynamicObject dimension = row.getDynamicObject("dimension");
            // Clearing the dimension leaves the row's other values as they were.
            if (dimension != null) {
                this.initNewDimRow(row, dimension);
                this.setDefaultView(row, index, this.getModelCache(), dimension.getLong("id"));
            }
        }
        // Row data is written before the panel refresh so that setDimInfo reads the updated row.
        if (this.needSetRowData(name)) {
            this.setRowData(name);
        }
        if (this.needSetDimInfo(name)) {
            this.setDimInfo();
        }
    }

    protected QFilter getDimSelectQfiter() {
        // Example: in model 10 the lookup offers only dimensions whose model is 10 and whose type
        // value is neither From nor Route.
        return new QFilter("model", "=", this.getModelId()).and(new QFilter("dtypeid.type", "not in",
                Arrays.asList(DimTypeEnum.From.getValue(), DimTypeEnum.Route.getValue())));
    }

    /**
     * Metric rows become members of one dimension, so two metric rows may not share a name.
     */
    public boolean checkCommonMemberRepeat(boolean showTip) {
        // A row counts only when it is a metric and its name is not empty; names are matched
        // exactly, so names that differ in case or spacing count as distinct.
        Map<String, Long> names = this.getModel().getEntryEntity("dimlist").stream().filter(o -> o.getBoolean("ismetric") && StringUtils.isNotEmpty(o.getString("dimname")))
                .collect(Collectors.groupingBy(o -> o.getString("dimname"), Collectors.counting()));
        // Example: metric rows named A, A and B give "A"; several repeated names are joined with
        // "、".
        String repeat = names.entrySet().stream().filter(o -> o.getValue() > 1).map(Map.Entry::getKey).collect(Collectors.joining("、"));
        // False means there is no repeat; true is returned whether or not the tip is shown.
        if (repeat.isEmpty()) {
            return false;
        }
        if (showTip) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("指标“%s”重名，请修改后重试。", "BizModelFormPlugin_0", "epm-epbs-formplugin"), repeat));
        }
        return true;
    }

    public DynamicObject buildBizModel() {
        long id = this.getId();
        // New models and copies start from an empty object so that a copy is stored as a new
        // record; otherwise the stored model is loaded for update.
        return id == 0 || this.isCopy() ? BusinessDataServiceHelper.newDynamicObject(this.getBizModelEntity())
                : BusinessDataServiceHelper.loadSingle(id, this.getBizModelEntity());
    }

    public abstract List<DynamicObject> buildDimList();

    /**
     * Writes the model and its field rows, then reloads the form from the store.
     */
    public void save(boolean showTip) {
        DynamicObject bizModel = this.buildBizModel();
        // The service returns the stored id, which becomes pkid before initData reloads; the
        // changed flag is cleared after the reload because the reload itself sets values.
        long id = this.getBizModelService().save(bizModel, this.buildDimList());
        this.getModel().setValue("pkid", id);
        this.initData();
        this.getModel().setDataChanged(false);
        // The notification and the save log happen only when showTip is set; saveAndEnable saves
        // silently.
        if (showTip) {
            this.getView().showSuccessNotification(OperationMsgUtil.getSaveSucTip());
            this.writeLog(this.getBizEntityNumber(), this.getBizModelEntity(), OperationTypeEnum.SAVE, new Object[]{id});
        }
    }

    public void saveAndEnable(boolean isEnable) {
        // Saving first means enableData acts on the stored model.
        this.save(false);
        this.enableData(isEnable);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        long dimensionId = this.getModel().getEntryRowEntity("dimlist", evt.getRowIndex()).getLong("dimension_id");
        // Rows without a dimension ignore the link; otherwise showDoWdKu gets the row's dimension
        // id.
        if (dimensionId != 0) {
            this.showDoWdKu(dimensionId);
        }
    }
}
