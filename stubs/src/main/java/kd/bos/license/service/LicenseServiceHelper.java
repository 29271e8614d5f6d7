// Stand-in for the platform's licence service: no licence server can be had here, so every check is refused.
package kd.bos.license.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    public static LicenseCheckResult checkForm(String appId, String formId) {
        return new LicenseCheckResult(false, String.format(ResManager.loadKDString("应用“%1$s”的表单“%2$s”未获得许可。",
                "LicenseServiceHelper_0", "bos-license", new Object[0]), appId, formId));
    }
}
