/*
 * Narrows the inherited operation-log list to logs whose business app number is in the set from
 * AppUtils.getAppNumsCache, added after the parent's own filters.
 */
package kd.epm.epbs.formplugin.log.bosLog;

import java.util.HashSet;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.log.formplugin.LogOperactionListPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.util.AppUtils;

public class EpbsLogOperactionListOldPlugin extends LogOperactionListPlugin {


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 在日志列表公共界面添加应用过滤
        e.getQFilters().add(new QFilter("bizapp.number", "in", new HashSet<String>(AppUtils.getAppNumsCache())));
    }

}
