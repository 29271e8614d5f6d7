/*
 * Report form for browsing a model's multidimensional-database call logs. When new data is
 * created, it takes the model id from the show parameters, fills the model fields, lists the
 * model's dimensions in an entry and rebuilds the report columns to match. Before each query it
 * checks the model, cube and time range, and turns members typed per dimension into leaf-member
 * filters attached to the query. The page-cache entry under CUBE links the two steps: the query
 * check fails until page setup has stored a cube number.
 */
package kd.epm.epbs.formplugin.log.olap.v2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.epm.epbs.business.log.audit.AuditLogQueryParam;
import kd.epm.epbs.business.olap.OlapCustomServiceHelper;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.IModelId;

public abstract class AbstractOlapLogFormPluginV2 extends AbstractReportFormPlugin implements IModelId {
    /**
     * Logger shared with subclasses.
     */
    protected static final Log log = LogFactory.getLog(AbstractOlapLogFormPluginV2.class);
    private static final String DIM_ENTRY = "dimentry";
    /**
     * Page-cache key holding the cube number for later queries.
     */
    private static final String CUBE = "cubenumber";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initFormPage();
    }

    @Override
    public long getModelId() {
        // Reads the "model" field first, which initFormPage fills, and falls back to the "modelId"
        // custom parameter.
        return getModelId(getView(), "model");
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return verfiyData(queryParam);
    }

    protected FormShowParameter initFormPage() {
        FormShowParameter showParameter = getView().getFormShowParameter();
        // The opening caller supplies KEY_MODEL_ID; a missing or empty value gives 0.
        Long modelId = IDUtils.toLong2(showParameter.getCustomParam("KEY_MODEL_ID"));
        // Without a model the page stays empty and the CUBE key is never cached, so every later
        // query is refused.
        if (modelId == 0L) {
            getView().showTipNotification(ResManager.loadKDString("请从模型进入多维数据库调用日志。", "AbstractOlapLogFormPluginV2_0", "epm-epbs-formplugin", new Object[0]));
            return null;
        }
        // Must be set before the dimension lookups below, which read the model id back from this
        // field.
        getModel().setValue("model", modelId);
        Long bizModelId = IDUtils.toLong2(showParameter.getCustomParam("bizmodel"));
        // A missing business model leaves the field unset, so the value read below may be null.
        if (bizModelId != 0L) {
            getModel().setValue("bizmodel", bizModelId);
        }
        // The cube number is the model's own number. Columns are rebuilt only when the panel found
        // a cube and dimensions.
        if (formatDimsFormPanel(ModelCacheHelper.getModel(modelId).getNumber(), (DynamicObject) getModel().getValue("bizmodel"))) {
            formatColumns(getDimensions());
        }
        return showParameter;
    }

    protected boolean formatDimsFormPanel(String cubeNumber, DynamicObject bizModel) {
        List<Dimension> dims = getDimensions();
        IDataModel model = getModel();
        // Cleared first so that running this again does not duplicate rows. On the early return
        // the entry stays empty.
        model.deleteEntryData(DIM_ENTRY);
        if (StringUtils.isEmpty(cubeNumber) || dims.isEmpty()) {
            return false;
        }
        getPageCache().put(CUBE, cubeNumber);
        for (Dimension dim : dims) {
            // One row per dimension, holding its number and name, where the user types member
            // filters.
            int row = model.createNewEntryRow(DIM_ENTRY);
            model.setValue("dimnumber", dim.getNumber(), row);
            model.setValue("dimname", dim.getNameString(), row);
        }
        return true;
    }

    protected void formatColumns(List<Dimension> dims) {
        List<AbstractReportColumn> columns = ((ReportList) getControl("reportlistap")).getColumns();
        // Replaces all columns: four fixed log columns, then one per dimension keyed by its
        // lowercase number. For example, dimensions "Entity" and "Account" give six columns with
        // keys entity and account.
        columns.clear();
        columns.add(createColumn("traceid", ResManager.loadKDString("跟踪号", "AbstractOlapLogFormPluginV2_1", "epm-epbs-formplugin", new Object[0])));
        columns.add(createColumn("transactionid", ResManager.loadKDString("事务号", "AbstractOlapLogFormPluginV2_2", "epm-epbs-formplugin", new Object[0])));
        columns.add(createColumn("createtime", ResManager.loadKDString("调用时间", "AbstractOlapLogFormPluginV2_3", "epm-epbs-formplugin", new Object[0])));
        columns.add(createColumn("command", ResManager.loadKDString("命令", "AbstractOlapLogFormPluginV2_4", "epm-epbs-formplugin", new Object[0])));
        dims.forEach(dim -> columns.add(createColumn(dim.getNumber().toLowerCase(), dim.getNameString())));
    }

    private ReportColumn createColumn(String fieldKey, String caption) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(fieldKey);
        // The caption is wrapped in a LocaleString, as the column expects.
        column.setCaption(new LocaleString(caption));
        return column;
    }

    protected boolean verfiyData(ReportQueryParam queryParam) {
        String cube = getPageCache().get(CUBE);
        // Either a zero model id or no cached cube stops the query.
        if (getModelId() == 0L || cube == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择模型。", "AbstractOlapLogFormPluginV2_5", "epm-epbs-formplugin", new Object[0]));
            return false;
        }
        Date start = (Date) getModel().getValue("startdatetime");
        Date end = (Date) getModel().getValue("enddatetime");
        // Equal start and end times are allowed; only a start strictly after the end is rejected.
        if (start != null && end != null && start.after(end)) {
            getView().showTipNotification(ResManager.loadKDString("开始时间不能晚于结束时间。", "AbstractOlapLogFormPluginV2_6", "epm-epbs-formplugin", new Object[0]));
            return false;
        }
        AuditLogQueryParam logQueryParam = new AuditLogQueryParam(getDimensions());
        for (DynamicObject row : getModel().getEntryEntity(DIM_ENTRY)) {
            String members = row.getString("members");
            // Blank rows add nothing, so that dimension stays unfiltered.
            if (StringUtils.isNotBlank(members)) {
                String dim = row.getString("dimnumber");
                // Member text is split on commas and trimmed, so " A1, B2" becomes ["A1","B2"],
                // which is then expanded to the leaf members of that dimension.
                List<String> numbers = Arrays.stream(members.split(",")).map(String::trim).collect(Collectors.toList());
                logQueryParam.getDimMemberMap().put(dim, OlapCustomServiceHelper.getLeafMembers(cube, dim, numbers));
            }
        }
        // The query side reads the parameter under this key.
        queryParam.getCustomParam().put("queryparam_key", logQueryParam);
        return true;
    }

    private List<Dimension> getDimensions() {
        // Copies the cached model's dimension-map values into a new list, so callers may change it
        // freely. The order follows the map.
        return new ArrayList<>(EpbsModelCacheHelper.get(getModelId()).getDimensionMap().values());
    }
}
