/*
 * getPermIds reads the current user's permitted members for one model and dimension, returns null
 * when there are none, and otherwise adds the share members whose refmember is among them. The
 * public methods turn that set into a tree query filter that keeps ancestors, a set of string ids
 * limited to one view, or a check that throws.
 */
package kd.epm.epbs.business.permission.data.helper;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * 维度成员权限：用户在维度上分配了成员权限时只能管理分配的成员，未分配时不受限
 */
public class DimMemManagerPermHelper {

    public static QFilter getQf2Tree(long modelId, Long dimensionId, Long viewId) {
        Set<Long> permIds = getPermIds(modelId, dimensionId);
        // No permission rows: the filter covers the whole dimension.
        if (permIds == null) {
            return new QFilter("dimension", "=", dimensionId);
        }
        EpbsMemberCache memberCache = EpbsMemberCacheHelper.get(modelId, dimensionId);
        Set<Long> treeIds = new LinkedHashSet<>(permIds);
        // 有权限成员的上级保留，用来展示上下级关系
        for (Long permId : permIds) {
            MemberBean member = memberCache.getMember(permId);
            // Climbs parent ids until a member is missing from the cache or its parent is already
            // in the set, so a shared ancestor chain is walked only once. Example: with C under B
            // under A, permission on C gives C, B, A and A's parent id.
            while (member != null && treeIds.add(member.getParentId())) {
                member = memberCache.getMember(member.getParentId());
            }
        }
        return new QFilter("id", "in", treeIds);
    }

    public static Collection<String> getStringIds(long modelId, Long dimensionId, Long viewId) {
        Set<Long> permIds = getPermIds(modelId, dimensionId);
        if (permIds == null) {
            // Null means unrestricted, which differs from an empty set, meaning no permitted
            // member in this view.
            return null;
        }
        EpbsMemberCache memberCache = EpbsMemberCacheHelper.get(modelId, dimensionId);
        // Ids missing from the cache, or belonging to another view, are dropped.
        return permIds.stream().filter(id -> memberCache.getMember(id) != null && memberCache.getMember(id).getViewId() == viewId)
                .map(String::valueOf).collect(Collectors.toSet());
    }

    public static void check(long modelId, long dimensionId, long memberId) {
        Set<Long> permIds = getPermIds(modelId, dimensionId);
        // With no permission rows, every member passes.
        if (permIds != null && !permIds.contains(memberId)) {
            throw new KDBizException(ResManager.loadKDString("没有成员的管理权限。", "DimMemManagerPermHelper_0", "epm-epbs-business", new Object[0]));
        }
    }

    private static Set<Long> getPermIds(long modelId, Long dimensionId) {
        QFilter qFilter = new QFilter("model", "=", modelId).and("dimension", "=", dimensionId)
                .and("user", "=", RequestContext.get().getCurrUserId());
        Set<Long> ids = QueryServiceHelper.query("epbs_memberperm", "member", qFilter.toArray()).stream()
                .map(row -> row.getLong("member")).collect(Collectors.toSet());
        if (ids.isEmpty()) {
            return null;
        }
        // 共享成员随被共享成员的权限
        String entity = EpbsModelCacheHelper.get(modelId).getDimensionById(dimensionId).getDimType().getMemberTreemodel();
        // The filter is built from the direct permission ids before the share ids are added, so
        // only one level of sharing is followed.
        QueryServiceHelper.query(entity, "id", new QFilter("refmember", "in", ids).toArray()).forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }
}
