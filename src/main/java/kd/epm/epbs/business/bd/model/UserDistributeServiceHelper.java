/*
 * Collects the ids a user can be matched by: the groups from bos_usergroupstaff rows whose user is
 * that user, followed by the user's own id; the no-argument form uses the current request user.
 */
package kd.epm.epbs.business.bd.model;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserDistributeServiceHelper {

    public static List<Long> queryGroupIdsWithUser2UserId() {
        return queryGroupIdsWithUser2UserId(RequestContext.get().getCurrUserId());
    }

    /**
     * The groups the user belongs to, followed by the user's own id.
     */
    public static List<Long> queryGroupIdsWithUser2UserId(long userId) {
        List<Long> ids = QueryServiceHelper.query("bos_usergroupstaff", "usergroup", new QFilter[]{new QFilter("user", "=", userId)})
                .stream().map(row -> row.getLong("usergroup")).collect(Collectors.toList());
        // The user id is appended even when no group row exists, so a user in one group gets that
        // group's id then his own, and a user in none gets only his own.
        ids.add(userId);
        return ids;
    }
}
