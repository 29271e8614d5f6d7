/*
 * Application lookups. getAppCache builds a new AppCache on each call, which queries the bos_app
 * rows once and maps number to id; getAppNumsCache lists the app number of every AppTypeEnum
 * constant in declaration order.
 */
package kd.epm.epbs.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;

public class AppUtils {

    public static AppCache getAppCache() {
        return new AppCache();
    }

    public static List<String> getAppNumsCache() {
        return Stream.of(AppTypeEnum.values()).map(AppTypeEnum::getAppNum).collect(Collectors.toList());
    }

    public static class AppCache {
        private final Map<String, Long> num2Id = new HashMap<>(16);

        private AppCache() {
            // Queried with a null filter array; a repeated number keeps the last id read.
            QueryServiceHelper.query("bos_app", "id,number", null).forEach(app -> num2Id.put(app.getString("number"), app.getLong("id")));
        }

        public Long getId(String appNum) {
            // Null for a number with no row.
            return num2Id.get(appNum);
        }
    }
}
