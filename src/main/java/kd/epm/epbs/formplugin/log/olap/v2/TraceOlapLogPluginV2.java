/*
 * Queries the call logs of the multidimensional database as a report, adding checks and links on
 * top of the parent form plugin. Before a query runs, verfiyData requires a member set for every
 * dimension and estimates the result size as the product of member counts. It refuses a query
 * above 10000 combinations and asks for confirmation above a configured threshold; confirmCallBack
 * then stores a page-cache flag and runs the search again. formatColumns turns the trace and
 * transaction id columns into hyperlinks that open a modal message form chosen by the model's
 * source app. The start date control gets a retention-days tip read from the cube's configuration.
 */
package kd.epm.epbs.formplugin.log.olap.v2;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.TipsSupport;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.portal.util.MetaDataUtil;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;
import kd.epm.epbs.business.log.audit.AuditLogQueryParam;
import kd.epm.epbs.business.olap.OlapCustomServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.common.bean.BaseModelBean;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.cache.model.ModelCache;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.model.bean.AbstractBizModelBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 多维数据库调用日志查询
 */
public class TraceOlapLogPluginV2 extends AbstractOlapLogFormPluginV2  implements HyperLinkClickListener {

    public TraceOlapLogPluginV2() {
    }//--end  Constructor

    /**
     * 确认操作回调标识
     */
    private static final String ValidateQueryParam = "ValidateQueryParam";

    /**
     * 跳过查询范围确认的页面缓存标识
     */
    private static final String NO_CHECK_QUERY = "nocheckquery";

    @Override
    public void registerListener(EventObject e) {

        // Parent listeners are registered first; the report list then sends hyperlink clicks to
        // hyperLinkClick.
        super.registerListener(e);
        ReportList reportList = this.getView().getControl("reportlistap");
        reportList.addHyperClickListener(this::hyperLinkClick);
    }//--end registerListener

    @Override
    protected boolean verfiyData(ReportQueryParam queryParam) {

        // The extra checks run only when the parent's checks pass and the query carries an
        // AuditLogQueryParam under queryparam_key; without one, the parent result stands.
        if(super.verfiyData(queryParam)) {

            AuditLogQueryParam logQueryParam =
                    (AuditLogQueryParam)queryParam.getCustomParam().get("queryparam_key");

            if(logQueryParam != null) {

                Map<String, Set<String>> dimMemberMap = logQueryParam.getDimMemberMap();
                // 统计空维
                long emptyCount = dimMemberMap.entrySet().stream().filter(entry->CollectionUtils.isEmpty(entry.getValue())).count();

                List<Dimension> dimensionList =  logQueryParam.getDimensionList();
                // Fewer map entries than dimensions, or any dimension with an empty member set,
                // blocks the query; for example, four dimensions with only three selected fails
                // here.
                if(dimMemberMap.size() < dimensionList.size() || emptyCount > 0L) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择完整维度。",
                                    "AbstractOlapLogPlugin_28", "epm-epbs-formplugin"));
                    return false;
                }
                // Threshold for the confirmation prompt, read from parameter settings with id 0L;
                // the fixed 10000 limit below applies regardless of it.
                int maxQueryCount = ParamSettingServiceHelper.getInt(0L,"POlapLogMaxQueryCount");
                // Combination count is the product of the member-set sizes, checked after each
                // factor so the loop stops early: sizes 10, 20 and 60 give 10, 200 and then 12000,
                // which exceeds 10000 and ends the check.
                long groupSize = 1L;
                for (Map.Entry<String, Set<String>> entry : dimMemberMap.entrySet()){
                    groupSize = groupSize * entry.getValue().size();
                    if (groupSize > 10000){
                        String msg = ResManager.loadKDString("选择上级成员会查询所有下级明细成员的数据，"
                                + "不支持查询维度成员组合个数超过10000，请缩小查询数据范围。", "TraceOlapLogPluginV2_1", "epm-epbs-formplugin");
                        this.getView().showTipNotification(msg);
                        return false;
                    }
                }
                // Above the configured threshold the user must confirm, unless the skip flag is
                // already set; returning false stops this attempt, and the query goes on only
                // through confirmCallBack.
                if(this.getPageCache().get(NO_CHECK_QUERY)==null && groupSize > maxQueryCount) {
                    String msg = ResManager.loadKDString("选择成员范围较大，预计耗时较长，是否确定执行该操作？",
                            "AbstractOlapLogPlugin_30", "epm-epbs-formplugin");
                    this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener(ValidateQueryParam, this));
                    return false;
                }
                // The skip flag is cleared once a query passes, so a later large query asks again.
                this.getPageCache().remove(NO_CHECK_QUERY);
            }
            return true;
        }
        return false;
    }//--end verfiyData

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {

        super.confirmCallBack(evt);

        String callBackId = evt.getCallBackId();
        // Only a Yes answer to this confirmation sets the skip flag and triggers the search again,
        // so the next verfiyData skips the threshold prompt once; Cancel leaves the query unrun.
        if(ValidateQueryParam.equals(callBackId)
                && MessageBoxResult.Yes.equals(evt.getResult())) {
            this.getView().getPageCache().put(NO_CHECK_QUERY, "1");

            ReportFilter reportFilter = this.getControl("reportfilterap");
            //点击查询
            reportFilter.search();

        }

    }

    @Override
    protected void formatColumns(List<Dimension> dims) {
        super.formatColumns(dims);
        // Hyperlinks are added only when dimensions exist and MetaDataUtil.checkNumber accepts the
        // message form id, so links appear only for a form id that check accepts.
        if(CollectionUtils.isNotEmpty(dims)) {
            MetaDataUtil util = new MetaDataUtil();
            if(util.checkNumber(this.getTraceMsgFormId())) {
                final ReportList reportList = this.getControl("reportlistap");
                reportList.getColumns().stream()
                        .filter(o -> o instanceof ReportColumn).filter(a -> ((ReportColumn) a).getFieldKey().equals("traceid") || ((ReportColumn) a).getFieldKey().equals("transactionid"))
                        .forEach((o) -> ((ReportColumn)o).setHyperlink(true));
            }
        }
    }

    /**
     * The form id follows the model's source app number: fixed ids for the isCMApp and isEbApp
     * cases, otherwise the number plus _olap_log_msg, so source app xyz gives xyz_olap_log_msg.
     */
    private String getTraceMsgFormId() {
        String formId = "";
        BaseModelBean model = ModelCacheHelper.getModel(this.getModelId());
        if(AppTypeEnum.isCMApp(model.getSrcAppNum())) {
            formId = "bcm_olap_log_msg";
        } else if(AppTypeEnum.isEbApp(model.getSrcAppNum())) {
            formId = "eb_olap_log_msg";
        } else {
            formId = model.getSrcAppNum() + "_olap_log_msg";
        }
        return formId;
    }

    /**
     * 超链接点击事件
     * @param event
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // The clicked row and column give the value passed to the message form under the column's
        // own key. The cube number, the model id and, if one is chosen, the business model id go
        // with it.
        int rowIndex = event.getRowIndex();

        ReportList reportList = (ReportList)getView().getControl("reportlistap");

        DynamicObject rowData = reportList.getReportModel().getRowData(rowIndex);

        String col = event.getFieldName();
        String value = rowData.getString(col);


        FormShowParameter formparam = new FormShowParameter();
        formparam.setFormId(getTraceMsgFormId());
        formparam.setParentPageId(getView().getPageId());
        formparam.getOpenStyle().setShowType(ShowType.Modal);
        formparam.setCustomParam("cubeNumber", ModelCacheHelper.getModel(this.getModelId()).getNumber());

        DynamicObject bizModel = (DynamicObject) getModel().getValue("bizmodel");
        if (bizModel != null) {
            formparam.setCustomParam("bizmodel", bizModel.getLong("id"));
        }
        formparam.setCustomParam("KEY_MODEL_ID", getModelId());
        formparam.setCustomParam(col, value);
        // The form caption copies the clicked column's caption in the current locale; with no
        // matching ReportColumn, the form keeps its default caption.
        Optional<AbstractReportColumn> first = reportList.getColumns().stream()
                .filter(o -> o instanceof ReportColumn)
                .filter(a -> ((ReportColumn) a).getFieldKey().equals(col))
                .findFirst();
        if (first.isPresent()){
            formparam.setCaption(first.get().getCaption().getLocaleValue());
        }

        this.getView().showForm(formparam);
    }

    @Override
    protected boolean formatDimsFormPanel(String cubeNumber, DynamicObject bizModel) {
        // When the parent fails to build the dimension panel, any stale retention tip is hidden.
        boolean b = super.formatDimsFormPanel(cubeNumber, bizModel);
        if(!b) {
            showOrHideTips(null);
        }
        return b;
    }


    /**
     * 初始化日期控件提示
     */
    @Override
    protected FormShowParameter initFormPage() {
        FormShowParameter showParameter = super.initFormPage();
        if(showParameter != null) {
            // Model and business model ids come from the opening parameters; the tip is set only
            // when the parent returns parameters.
            Long modelId = IDUtils.toLong2(showParameter.getCustomParam("KEY_MODEL_ID"));
            Long bizModelId = IDUtils.toLong2(showParameter.getCustomParam("bizmodel"));
            setTip2DateRangeControl(modelId, bizModelId);
        }
        return showParameter;
    }

    /**
     * 设置日期控件提示
     */
    protected void setTip2DateRangeControl(Long modelId, Long bizModelId) {
        try {
            // The business model is chosen by app type: isCMApp models use key 0, BG models use
            // the first business model in the collection, and others keep the id passed in.
            ModelCache modelCache = ModelCacheHelper.get(modelId);
            if(AppTypeEnum.isCMApp(modelCache.getModel().getSrcAppNum())) {
                //管理报表，非指标模型
                bizModelId = 0L;
            } else if(AppTypeEnum.BG == modelCache.getModel().getAppTypeEnum()){
                Optional<AbstractBizModelBean> first = modelCache.getBizModelCollection().stream().findFirst();
                if(first.isPresent()){
                    bizModelId = first.get().getId();
                }

            }
            AbstractBizModelBean bizModel = modelCache.getBizModelMap().get(bizModelId);
            // The tip needs a business model with a cube, because the retention days come from
            // that cube's commandsLogCleanDays config item; otherwise the tip is hidden.
            if(bizModel != null && StringUtils.isNotEmpty(bizModel.getCube())) {
                JSONObject jsonObject = OlapCustomServiceHelper.getConfigItemByName(modelId, bizModel.getCube(), "commandsLogCleanDays");
                Long retainDays = jsonObject.getLong("value");

                // Retention days are a Long, so the millisecond product is computed in long
                // arithmetic; 30 days is 2,592,000,000 ms, which would overflow an int.
                Date limitDate = new Date(System.currentTimeMillis() - retainDays*24*60*60*1000);

                String limitDateStr = DateTimeUtils.format(limitDate, "yyyy-MM-dd");
                String msg = String.format(ResManager.loadKDString("根据多维数据库服务的系统配置，多维数据日志保留%1$d天，无法查询%2$s之前的日志信息。",
                        "TraceOlapLogPluginV2_2", "epm-epbs-formplugin"), retainDays, limitDateStr);

                showOrHideTips(msg);
            } else {
                showOrHideTips(null);
            }
        } catch(Throwable e) {
            // Any failure while reading the model or cube config is logged and the tip hidden, so
            // opening the form goes on.
            log.error(e);
            showOrHideTips(null);
        }


    }

    private void showOrHideTips(String msg) {
        TipsSupport startdatetime = this.getControl("startdatetime");
        // An empty or null message hides the start date tips instead of adding one; updateView
        // refreshes the control either way.
        if(StringUtils.isNotEmpty(msg)) {
            Tips tips = new Tips();
            tips.setContent(new LocaleString(msg));
            tips.setType("text");
            startdatetime.addTips(tips);
        } else {
            startdatetime.hideTips();
        }
        this.getView().updateView("startdatetime");
    }
}//--end class
