// Stand-in for the platform's permission service: super user / admin answered from the user's "bos_user" row (issuperuser, isadmin).
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class PermissionServiceHelper {
    public static boolean isSuperUser(long userId) {
        DynamicObject user = DataStore.find("bos_user", userId);
        return user != null && user.getBoolean("issuperuser");
    }

    public static boolean isAdminUser(long userId) {
        DynamicObject user = DataStore.find("bos_user", userId);
        return user != null && (user.getBoolean("isadmin") || user.getBoolean("issuperuser"));
    }
}
