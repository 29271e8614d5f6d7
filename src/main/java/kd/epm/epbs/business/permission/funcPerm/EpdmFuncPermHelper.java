package kd.epm.epbs.business.permission.funcPerm;

import kd.epm.epbs.business.permission.admin.BizAdminHelper;

public class EpdmFuncPermHelper {
    private static final String EPDM_APP = "epdm";

    /**
     * The EPDM administrator is the business administrator of the EPDM app.
     */
    public static boolean hasEpdmAdminPerm() {
        return BizAdminHelper.getAppAdminPerm().contains(EPDM_APP);
    }
}
