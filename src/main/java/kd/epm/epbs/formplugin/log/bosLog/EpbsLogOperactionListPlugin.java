/*
 * Shows the V2 operation-log list limited to the cached app numbers, and opens the older log list
 * from a toolbar item. setFilter adds the app filter after the parent's filters. itemClick sends
 * the history_operation_log key, matched ignoring case, to openOldLog, which reuses an already
 * open old-log tab or opens a new one with the same app filter.
 */
package kd.epm.epbs.formplugin.log.bosLog;

import java.util.HashSet;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.log.formplugin.LogOperactionListPluginV2;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.OpenStyleUtil;

public class EpbsLogOperactionListPlugin extends LogOperactionListPluginV2 {

    protected static WatchLogger logger = EpbsLogFactory.getWatchLogInstance(EpbsLogOperactionListPlugin.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 在日志列表公共界面添加应用过滤
        e.getQFilters().add(new QFilter("bizapp.number", "in", new HashSet<String>(AppUtils.getAppNumsCache())));
    }

    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if("history_operation_log".equalsIgnoreCase(itemKey)){
            openOldLog();
        }
    }

    private void openOldLog(){
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("epbs_log_operation_old");
        parameter.getListFilterParameter().setFilter(new QFilter("bizapp.number", "in", new HashSet<String>(AppUtils.getAppNumsCache())));;

        // The main view's page id is used when there is one, so pages under the same main view
        // share one old-log tab key.
        String mainPageId = getView().getMainView() != null ? getView().getMainView().getPageId() : getView().getPageId();

        String pageId = getView().getFormShowParameter().getAppId() + mainPageId;
        IFormView appView = getView().getViewNoPlugin(pageId);
        // When no view is cached under appId plus the main page id, the current view hosts the new
        // form.
        appView = appView == null ? getView() : appView;

        // 入口点传入的 pageid 作为缓存的key
        String formPageId = "epbs_log_operation_old" + mainPageId;
        parameter.setPageId(formPageId);
        IFormView formView = getView().getViewNoPlugin(formPageId);
        OpenStyleUtil.setRightOpenStyle4NewTabPage(parameter, formView != null ? formView : appView, getView().getFormShowParameter().getAppId());
        // An existing tab is activated rather than opened twice, and sendFormAction pushes the
        // resulting actions to the client.
        if(formView != null) {
            formView.activate();
            getView().sendFormAction(formView);
        } else {
            appView.showForm(parameter);
            getView().sendFormAction(appView);
        }
    }
}
