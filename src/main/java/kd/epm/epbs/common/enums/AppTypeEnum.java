/*
 * Maps the suite's app numbers to enum constants and answers questions about which app a number
 * names.
 */
package kd.epm.epbs.common.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum AppTypeEnum {
    EPBS("epbs"),
    EMR("emr"),
    BG("bgm"),
    EB("eb"),
    CM("cm");

    private final String appNum;

    AppTypeEnum(String appNum) {
        this.appNum = appNum;
    }

    public String getAppNum() {
        return appNum;
    }

    /**
     * Linear scan with exact, case-sensitive matching; an unknown or null number gives null.
     */
    public static AppTypeEnum getEnumByAppnum(String appNum) {
        for (AppTypeEnum app : values()) {
            if (app.appNum.equals(appNum)) {
                return app;
            }
        }
        return null;
    }

    public static boolean isEbApp(String appId) {
        // The constant's number is the receiver of equals, so a null id gives false instead of
        // throwing.
        return EB.appNum.equals(appId);
    }

    public static boolean isCMApp(String appId) {
        return CM.appNum.equals(appId);
    }

    /**
     * The suite's base app covers every app; any other app stands for itself.
     */
    public static List<AppTypeEnum> getApps(String appId) {
        AppTypeEnum app = getEnumByAppnum(appId);
        // An unknown app number gives an empty list, not null. For example, getApps("eb") gives
        // [EB], while getApps("epbs") gives all five constants.
        if (app == null) {
            return Collections.emptyList();
        }
        return app == EPBS ? Arrays.asList(values()) : Collections.singletonList(app);
    }
}
