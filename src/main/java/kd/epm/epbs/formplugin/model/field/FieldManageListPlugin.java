/*
 * Drives the model field list: it adds a "related model" column, filters rows and blocks editing
 * of fields whose data type is base data. In initialize the plugin registers itself as the list
 * data provider factory and as the column hook. Its provider adds the reference-id keys to the
 * queried fields and passes each fetched page through formatQueryData. That method stores a
 * comma-delimited id string of base-data rows in the page cache and reloads
 * refId2DataModelNamesMap. packageData reads that map, beforeShowBill reads the cache, and toolbar
 * clicks are routed to enable/disable, import and export.
 */
package kd.epm.epbs.formplugin.model.field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.model.field.service.FieldManageService;
import kd.epm.epbs.business.model.impor.ExcelImportPageHelper;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.model.ModelFieldDataTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.util.BillListUtil;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.CommonServiceHelper;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractModelListPlugin;

public class FieldManageListPlugin extends AbstractModelListPlugin implements CreateListDataProviderListener {

	/**
	 * 基础资料数据类型字段的列表行id
	 */
	private static String BASEDATA_FIELDS_CACHE = "basedata_fields_cache";

    /**
     * Maps a field row id to its related model names; formatQueryData replaces it on every
     * non-empty page fetch, so it only covers the rows currently shown.
     */
    private Map<Long,String> refId2DataModelNamesMap;

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getBillList();
    	// createListDataProvider supplies the provider that feeds formatQueryData, and
    	// createListColumns adds the column that packageData fills from the same data.
    	billList.addCreateListDataProviderListener(this);
        billList.addCreateListColumnsListener(this::createListColumns);
    }

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		String baseDataCache = this.getView().getPageCache().get(BASEDATA_FIELDS_CACHE);
		//不允许编辑基础资料数据类型字段
		if (StringUtils.isNotEmpty(baseDataCache) && baseDataCache.contains("," + e.getParameter().getPkId() + ",")) {
			e.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("数据类型为“基础资料”的字段不支持编辑操作。", "FieldManageListPlugin_2", "epm-epbs-formplugin", new Object[0]));
		}
		// Every bill form opens modally with action id "saveOp", which closedCallBack uses to show
		// the save notice and refresh the list.
		e.getParameter().getOpenStyle().setShowType(ShowType.Modal);
		e.getParameter().setCloseCallBack(new CloseCallBack(this,"saveOp"));
	}


    @Override
	public void setFilter(SetFilterEvent e) {
    	QFBuilder qfBuilder = new QFBuilder();
	    // QFBuilder.iterator walks each filter's nested conditions; any condition on "dimension"
	    // queues an extra datatype-equals-dimension filter. The queued filters are added after the
	    // loop, so the list being looped over is not changed while it is read.
	    for (QFilter qFilter : e.getQFilters()) {
		    QFBuilder.iterator(qFilter, filter -> {
			    if (filter.getProperty().equals("dimension")) {//按维度过滤时，只保留维度类型字段
				    qfBuilder.add(new QFilter("datatype", "=", ModelFieldDataTypeEnum.DIMENSION.getCode()));
			    }
		    });
	    }
	    e.getQFilters().addAll(qfBuilder.getFilters());
		// Only in the F7 selection view ("bos_listf7") are disabled fields and base-data fields
		// hidden; the normal list shows both.
		if (this.getView().getEntityId().equals("bos_listf7")) {
			e.getQFilters().add(new QFilter("enable", "=", true));//过滤掉禁用字段
			e.getQFilters().add(new QFilter("datatype", "<>", ModelFieldDataTypeEnum.BASEDATA.getCode()));//过滤掉基础资料字段
		}
		super.setFilter(e);
	}

	/**
	 * Adds the text column "datamodeltextkey"; it has no stored value, and packageData supplies
	 * its cell text row by row.
	 */
	public void createListColumns(BeforeCreateListColumnsArgs args) {
    	DynamicTextListColumn dynamicTextListColumn = BillListUtil.createDynamicTextListColumn("datamodeltextkey",
			    ResManager.loadKDString("关联模型", "FieldManageListPlugin_1", "epm-epbs-formplugin", new Object[0]));
        args.getListColumns().add(dynamicTextListColumn);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        if (e.getColKey().equals("dimension.name")) {
            // The dimension is found through the row's "refid" in the model cache; when no bean
            // matches, the cell keeps its default value.
            DimensionBean dimensionBean = getModelCache().getDimensionMap().get(e.getRowData().getLong("refid"));
            if (dimensionBean != null) {
                String aliasOrName = dimensionBean.getNameString();
                e.setFormatValue(aliasOrName);
            }
        } else if (e.getColKey().equals("datamodeltextkey")) {
            // Looked up by the row's own id; a field with no related model shows a single space.
            e.setFormatValue(refId2DataModelNamesMap.getOrDefault(e.getRowData().getLong("id")," "));
        }
    }

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		super.getEntityType(e);
		CommonServiceHelper.cloneGetEntityTypeEventArgs(e);
	}

	@Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {

        args.setListDataProvider( new ListDataProvider(){
        	
        	// Each key in FieldManageService.REF_ID_KEY is appended as a bare simple-property list
        	// field, so the query returns it even though it is not a visible column.
        	@Override
            public void setListFields(final List<ListField> listFields) {
                super.setListFields(listFields);
                Arrays.asList(FieldManageService.REF_ID_KEY).stream().forEach( e->{
                    final ListField listField = new ListField(e);
                    listField.setListFieldKey(e);
                    listField.setFieldName(e);
                    final DynamicSimpleProperty sourceSimpleProperty = new DynamicSimpleProperty();
                    sourceSimpleProperty.setName(e);
                    listField.setFieldProp(sourceSimpleProperty);
                    listFields.add(listField);
                });
            }
            
            @Override
            public DynamicObjectCollection getData(final int start, final int limit) {
                // Every page passes through formatQueryData before display, so the base-data cache
                // and the name map follow paging.
                return FieldManageListPlugin.this.formatQueryData(super.getData(start, limit));
            }
        });
    	
    }
	
    
    /*
     * 
     * 格式化查询结果 
     * 记录基础资料类型字段的id并加载关联模型名称
     * */
    protected DynamicObjectCollection formatQueryData(final DynamicObjectCollection dys) {
    	
    	// Example: page rows 1 (base data), 2, 3 (base data) give cache ",1,3," and ids [1, 2, 3]
    	// for the name lookup. An empty page updates neither the cache nor the map.
    	List<Long> colIds = new ArrayList<>(10);
    	
    	if(CollectionUtils.isNotEmpty(dys)) {
    		StringBuilder sb = new StringBuilder(",");
    		for(DynamicObject dy :dys) {
    			if (ModelFieldDataTypeEnum.BASEDATA.getCode().equals(dy.getString(FieldManageService.DATATYPE_KEY))) {
    				sb.append(dy.getLong("id")).append(",");
    			}
    			colIds.add(dy.getLong("id"));
    		}
			loadDataModelName(colIds);
			this.getView().getPageCache().put(BASEDATA_FIELDS_CACHE, sb.toString());
    	}
    	
    	return dys;
    };
    

    
    /**
     * Builds a new service bound to the current model id on each call.
     */
    protected  FieldManageService getService() {
		return new FieldManageService(getModelId());
	}

    protected void loadDataModelName(Collection<Long> ids) {
        refId2DataModelNamesMap = getService().queryRefDataModelName(ids);
    }
    
    /**
     * 状态调整
     * @param barkey
     */
    protected void updateEnable(String barkey) {
    	
    	// "bar_enable" enables the selected fields; any other key, here "bar_disable", disables
    	// them.
    	boolean enable = "bar_enable".equals(barkey);
    	
    	// An empty Optional means no usable selection, and the method returns without writing,
    	// logging or refreshing.
    	Optional<ListSelectedRowCollection> opt = BillListUtil.getSelect2Validate(this.getView(), false);
    	
    	if (!opt.isPresent()) {
    		return;
    	}
    	
    	ListSelectedRowCollection data = opt.get();
    	// Primary keys are cast to Long and updated in one service call.
    	getService().updateEnable(data.stream().map(v->(Long)v.getPrimaryKeyValue()).collect(Collectors.toList()), enable);
    	
    	writeLog(enable?OperationTypeEnum.ENABLE:OperationTypeEnum.DISABLE, OperationMsgUtil.getSucStatus());
    	this.getView().showSuccessNotification(enable?OperationMsgUtil.getEnableSuccess().getDescription():OperationMsgUtil.getDisableSuccess().getDescription());
    	
    	this.getBillList().refresh();
    	
    }
    
    protected void openImportForm() {
    	// The import form receives the current model id as custom parameter "modelId" and is
    	// handled by FieldManageImportPlugin.
    	ModelListHelper.checkThrow(this.getModelId());		//没有选择模型不管新增修改
    	ExcelImportPageHelper.openImportForm(this, 
    			FieldManageImportPlugin.class.getName(), 
    			(showParameter)-> ((FormShowParameter)showParameter).setCustomParam("modelId", getModelId()));
    }
    
    protected void export() {
    	// Exports the selected ids of the current model; the success log is written after the
    	// download call returns.
    	FieldManageExcelExportHelper.downloadExcel(getView(), this.getModelId(), getSelectedIds());
    	writeLog(OperationTypeEnum.EXPORT, OperationMsgUtil.getSucStatus());
    }
    
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// The success notice needs both the "saveOp" action and non-null return data; the list
		// refreshes for every callback, including a cancelled form.
		if("saveOp".equals(e.getActionId()) && null != e.getReturnData()){
			this.getView().showSuccessNotification(OperationMsgUtil.getSaveSucTip());
		}
		this.getBillList().refresh();
	}


	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		
		switch(itemKey) {
			case "bar_enable" :
			case "bar_disable" :
			{
				updateEnable(evt.getItemKey());
				break;
			}
			case "bar_import" : 
			{
				openImportForm();
				break;
			}
			case "bar_export" :
			{
				export();
				break;
			}
				default: break;
		}
	}
	
}
