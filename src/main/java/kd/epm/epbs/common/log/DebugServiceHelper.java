/*
 * Reads and writes global debug settings, stored as rows of number and value under model id 0.
 * getDebugSwitcher loads the debug bit mask and the share-rule serial flag into a DebugSwitcher.
 * The save methods update the row of a setting, or insert one when none exists.
 */
package kd.epm.epbs.common.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DebugServiceHelper {
    private static final String ENTITY = "epbs_paramsetting";
    private static final String DEBUG_SWITCHER = "debugswitcher";
    private static final String SHARE_RULE_SERIAL = "isshareruleserial";

    public static DebugSwitcher getDebugSwitcher() {
        DynamicObject debug = load(DEBUG_SWITCHER);
        DynamicObject serial = load(SHARE_RULE_SERIAL);
        // A missing debug row means 0, with every bit off, and a missing serial row means false. A
        // stored debug value that is not an integer makes parseInt throw.
        return new DebugSwitcher(debug == null ? 0 : Integer.parseInt(debug.getString("value")),
                serial != null && Boolean.parseBoolean(serial.getString("value")));
    }

    public static void saveDebugSwitcher(int sum) {
        save(DEBUG_SWITCHER, String.valueOf(sum));
    }

    public static void saveIsShareRuleSerial(String value) {
        save(SHARE_RULE_SERIAL, value);
    }

    private static DynamicObject load(String number) {
        QFilter filter = new QFilter("modelid", "=", 0L).and(new QFilter("number", "=", number));
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "modelid,number,value", filter.toArray());
        // When several rows match, only the first is used.
        return rows.length == 0 ? null : rows[0];
    }

    private static void save(String number, String value) {
        DynamicObject row = load(number);
        // The first save of a setting creates its row with model id 0 and its number, so later
        // loads find it.
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("modelid", 0L);
            row.set("number", number);
        }
        row.set("value", value);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
