/*
 * Carries the user and app types that admin lookups are computed for.
 */
package kd.epm.epbs.business.permission.admin;

import kd.bos.context.RequestContext;
import kd.epm.epbs.common.enums.AppTypeEnum;

public class AdminContext {
    private final Long userId;
    private final AppTypeEnum[] apps;

    /**
     * A null user stands for the current user.
     */
    public AdminContext(Long userId, AppTypeEnum[] apps) {
        this.userId = userId;
        this.apps = apps;
    }

    public long getUserId() {
        // The current user is resolved on every call from the calling thread's request context,
        // not stored.
        return userId == null ? RequestContext.get().getCurrUserId() : userId;
    }

    public AppTypeEnum[] getApps() {
        return apps;
    }
}
