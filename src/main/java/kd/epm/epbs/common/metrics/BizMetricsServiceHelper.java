/*
 * Records a metric only by writing one info log line with its name, time, tags and cost.
 */
package kd.epm.epbs.common.metrics;

import java.util.Date;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BizMetricsServiceHelper {
    private static final Log log = LogFactory.getLog(BizMetricsServiceHelper.class);

    public static void metrics(String name, Date time, Map<String, String> tags, long costTime) {
        // %tF prints the date as yyyy-MM-dd and %<tT reuses the same time argument to print
        // HH:mm:ss.
        log.info(String.format("metrics %s at %tF %<tT %s cost %d ms", name, time, tags, costTime));
    }
}
