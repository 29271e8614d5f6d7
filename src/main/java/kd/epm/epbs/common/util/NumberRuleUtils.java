package kd.epm.epbs.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class NumberRuleUtils {

    /**
     * True, with a tip, when another row of the form's entity within the filter has the same number.
     */
    public static boolean checkIfRepeat(BaseView view, QFilter qFilter) {
        DynamicObject data = view.getModel().getDataEntity();
        String number = data.getString("number");
        QFilter filter = qFilter.and("number", "=", number).and("id", "<>", data.getLong("id"));
        if (!QueryServiceHelper.exists(data.getDataEntityType().getName(), filter.toArray())) {
            return false;
        }
        view.showTipNotification(String.format(ResManager.loadKDString("编码“%s”已存在。", "NumberRuleUtils_0", "epm-epbs-common", new Object[0]), number));
        return true;
    }
}
