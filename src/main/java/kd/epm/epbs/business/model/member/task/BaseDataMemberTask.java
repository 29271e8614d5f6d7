/*
 * Scheduled task that takes modelId, dimensionId and viewId from its params. It finds the view's
 * root member in the dimension's member cache, then reads every row of the dimension's base-data
 * entity sorted by number. For each number that is not already a direct child of the root, it
 * builds a leaf member under that root. It saves all new members in one call, invalidates the
 * member cache, and reports the added numbers as custom feedback.
 */
package kd.epm.epbs.business.model.member.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.model.MemberRefTypeEnum;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;

/**
 * 维度引用的基础资料变更后，把基础资料数据同步为默认视图根成员下的成员
 */
public class BaseDataMemberTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        long modelId = IDUtils.toLong2(params.get("modelId"));
        Long dimensionId = IDUtils.toLong2(params.get("dimensionId"));
        long viewId = IDUtils.toLong2(params.get("viewId"));
        String memberEntity = EpbsModelCacheHelper.get(modelId).getDimensionById(dimensionId).getDimType().getMemberTreemodel();
        DynamicObject dimension = BusinessDataServiceHelper.loadSingle(dimensionId, "epbs_dimension");
        // The base-data entity name comes from the dimension's basedataid reference.
        String bdEntity = dimension.getDynamicObject("basedataid").getString("entitynumber");
        EpbsMemberCache memberCache = EpbsMemberCacheHelper.get(modelId, dimensionId);
        // Roots are the cached children of id 0 that belong to this view; only the first is used.
        List<MemberBean> roots = memberCache.getChildren(0L).stream().filter(m -> m.getViewId() == viewId).collect(Collectors.toList());
        // With no root, new members become top-level: parent 0, level 1, and a long number equal
        // to the number.
        MemberBean root = roots.isEmpty() ? null : roots.get(0);
        List<MemberBean> existing = root == null ? Collections.emptyList() : memberCache.getChildren(root.getId());
        // Only the root's direct children are compared, so a matching number deeper in the tree
        // does not stop a new member from being added.
        Set<String> numbers = existing.stream().map(MemberBean::getNumber).collect(Collectors.toSet());
        // Numbering continues after the highest sequence in the view, or from 0 for an empty map.
        // For example, a maximum of 12 gives the new members 13, 14 and so on.
        int dseq = memberCache.getSeqMap(viewId).values().stream().max(Integer::compare).orElse(0);
        List<DynamicObject> members = new ArrayList<>(16);
        for (DynamicObject bd : QueryServiceHelper.query(bdEntity, "number,name", null, "number")) {
            String number = bd.getString("number");
            // add returns false for a number that is already present, which also skips repeats
            // within the query result itself.
            if (!numbers.add(number)) {
                continue;
            }
            DynamicObject member = BusinessDataServiceHelper.newDynamicObject(memberEntity);
            member.set("number", number);
            member.set("name", bd.getString("name"));
            member.set("model", dimension.get("model"));
            member.set("dimension", dimension);
            member.set("view", viewId);
            member.set("parent", root == null ? 0L : root.getId());
            member.set("longnumber", root == null ? number : root.getLongNumber() + "!" + number);
            member.set("level", root == null ? 1 : root.getLevel() + 1);
            member.set("dseq", ++dseq);
            member.set("isleaf", true);
            member.set("reftype", MemberRefTypeEnum.ADDNEW.getValue());
            members.add(member);
        }
        SaveServiceHelper.save(members.toArray(new DynamicObject[0]));
        // Invalidated after the save so the next cache read includes the new members.
        EpbsMemberCacheHelper.invalidate(modelId, dimensionId);
        // The "added" list follows base-data number order, because the query is sorted by number.
        this.feedbackCustomdata(Collections.<String, Object>singletonMap("added", members.stream().map(m -> m.getString("number")).collect(Collectors.toList())));
    }
}
