/*
 * Finds which models and apps a user administers. Admin rows are read through
 * ModelAdminPermService for the user's ids plus group ids, and the resulting target ids restrict a
 * query on the admin type's own form. A super user skips that restriction and gets every model and
 * app in the scope. getAdminIds merges model ids and app ids into one set.
 */
package kd.epm.epbs.business.permission.admin;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.business.bd.model.UserDistributeServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizAdminTypeEnum;

public class BizAdminHelper {

    /**
     * Ids of the models (type 1) and apps (type 2) of the context's apps that the user or one of the user's groups administers,
     * all of them for a super user.
     */
    public static Set<Long> getAdminIds(AdminContext ctx) {
        // Models are matched to the apps by srcappnum and apps by their own number, so the same
        // number list serves both queries.
        List<String> appNums = Stream.of(ctx.getApps()).map(AppTypeEnum::getAppNum).collect(Collectors.toList());
        // Checked once and applied to both queries.
        boolean all = PermissionServiceHelper.isSuperUser(ctx.getUserId());
        Set<Long> ids = queryAdminIds(ctx.getUserId(), all, BizAdminTypeEnum.EPBS_MODEL, new QFilter("srcappnum", "in", appNums));
        ids.addAll(queryAdminIds(ctx.getUserId(), all, BizAdminTypeEnum.BIZ_APP, new QFilter("number", "in", appNums)));
        return ids;
    }

    public static Set<Long> getAdminModelIds(long userId, Collection<String> appNums) {
        // No super-user shortcut here: the result is restricted to admin rows even for a super
        // user.
        return queryAdminIds(userId, false, BizAdminTypeEnum.EPBS_MODEL, new QFilter("srcappnum", "in", appNums));
    }

    /**
     * Numbers of the apps whose business administrator is the current user or one of the user's groups.
     */
    public static Set<String> getAppAdminPerm() {
        // The no-argument group lookup supplies the user ids here, unlike queryAdminIds, which
        // passes the user explicitly.
        Collection<Long> appIds = ModelAdminPermService.getInstance().queryModelAdmin(
                adminFilter(UserDistributeServiceHelper.queryGroupIdsWithUser2UserId(), BizAdminTypeEnum.BIZ_APP), "model");
        return QueryServiceHelper.query("bos_app", "number", new QFilter[]{new QFilter("id", "in", appIds)}).stream()
                .map(app -> app.getString("number")).collect(Collectors.toSet());
    }

    public static List<AppTypeEnum> getBizAdminAdapterApp() {
        // Every app type except EPBS.
        return Stream.of(AppTypeEnum.values()).filter(app -> app != AppTypeEnum.EPBS).collect(Collectors.toList());
    }

    private static Set<Long> queryAdminIds(long userId, boolean all, BizAdminTypeEnum adminType, QFilter targetFilter) {
        if (!all) {
            // The restriction is added to the caller's filter in place; each caller in this class
            // passes a freshly built filter.
            targetFilter.and("id", "in", ModelAdminPermService.getInstance().queryModelAdmin(
                    adminFilter(UserDistributeServiceHelper.queryGroupIdsWithUser2UserId(userId), adminType), "model"));
        }
        // The admin type supplies the form that is queried, so one method serves both models and
        // apps.
        return QueryServiceHelper.query(adminType.getFormId(), "id", targetFilter.toArray())
                .stream().map(row -> row.getLong("id")).collect(Collectors.toSet());
    }

    private static QFilter adminFilter(Collection<Long> userIds, BizAdminTypeEnum adminType) {
        // The "user" column is matched against the user's id and group ids together, so a group's
        // admin rows count for its members.
        return new QFilter("user", "in", userIds).and("admintype", "=", adminType.getValue());
    }
}
