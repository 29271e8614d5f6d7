/*
 * Reads one integer parameter of a model by number from epbs_paramsetting.
 */
package kd.epm.epbs.business.paramsetting;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ParamSettingServiceHelper {

    public static int getInt(long modelId, String number) {
        QFilter filter = new QFilter("modelid", "=", modelId).and(new QFilter("number", "=", number));
        DynamicObject row = QueryServiceHelper.queryOne("epbs_paramsetting", "value", filter.toArray());
        // A missing row gives 0; the text is trimmed before parsing, so " 5 " gives 5, and
        // non-numeric text throws NumberFormatException.
        return row == null ? 0 : Integer.parseInt(row.getString("value").trim());
    }
}
