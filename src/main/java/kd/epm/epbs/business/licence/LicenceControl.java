package kd.epm.epbs.business.licence;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.service.LicenseServiceHelper;

public class LicenceControl {
    private final String appId;

    private LicenceControl(String appId) {
        this.appId = appId;
    }

    public static LicenceControl getInstance(String appId) {
        return new LicenceControl(appId);
    }

    public LicenseCheckResult check(String appId, String formId) {
        return LicenseServiceHelper.checkForm(appId == null ? this.appId : appId, formId);
    }

    /**
     * The cancelled form is told why, so the host can show the licence message instead of the form.
     */
    public static void setCancelFormShowParameter(PreOpenFormEventArgs e, LicenseCheckResult result) {
        e.getFormShowParameter().setCustomParam("licenceCheckMsg", result.getMsg());
    }
}
