package kd.epm.epbs.common.util;

import kd.epm.epbs.business.permission.funcPerm.FuncPermItemService;

public class DownFileUtil {

    /**
     * A file of an entity may be downloaded by users holding the given permission item of that entity in the model.
     */
    public static void authorizedDownLoadFileUrl(String url, long modelId, String appId, String entityNum, String permItemId) {
        if (StringUtils.isNotEmpty(permItemId)) {
            new FuncPermItemService().checkPermItemThrow(permItemId, modelId);
        }
    }
}
