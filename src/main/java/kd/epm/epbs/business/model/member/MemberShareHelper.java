/*
 * Builds share members for a member tree in three steps whose types chain: the first method's map
 * values are the collection the second method takes, and the second's result is the collection the
 * third takes. First, the share-flagged imported rows are collected and each must reference a
 * member present in the cache. Second, each such row's referenced member and its cached subtree
 * are copied, depth first, into ShareMember beans with fresh ids under the row's parent. Third,
 * those beans become member entity objects, and the existing parents that receive them are
 * collected. The caller's dseqMap is shared mutable state across these calls, holding one running
 * display-sequence counter per level.
 */
package kd.epm.epbs.business.model.member;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.model.member.bean.ShareMember;
import kd.epm.epbs.business.model.view.bean.vo.MemberVO;
import kd.epm.epbs.common.enums.model.MemberRefTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;

public class MemberShareHelper {

    /**
     * 按父级分组取第一层级的共享成员，被共享成员已不存在时不能共享
     */
    public static Map<String, MemberVO> getFirstLevelShareMemberMap(EpbsMemberCache memberCache, Long viewGpId,
            Map<String, MemberVO> shareMemberExcelMap, Map<String, List<MemberVO>> parentMemberExcelMap) {
        // Sized from shareMemberExcelMap but filled from parentMemberExcelMap; the size is only an
        // initial capacity, and LinkedHashMap keeps rows in the order the parent groups are
        // walked.
        Map<String, MemberVO> firstLevelMap = new LinkedHashMap<>(shareMemberExcelMap.size());
        for (List<MemberVO> memberVOList : parentMemberExcelMap.values()) {
            for (MemberVO memberVO : memberVOList) {
                if (memberVO.isShare()) {
                    // A share row whose referenced member is absent from the cache aborts the
                    // whole call with that row's number; no partial map is returned.
                    if (memberCache.getMember(memberVO.getRefMemberId()) == null) {
                        throw new KDBizException(String.format(ResManager.loadKDString("被共享的成员“%s”不存在。", "MemberShareHelper_0", "epm-epbs-business", new Object[0]), memberVO.getNumber()));
                    }
                    // Keyed by the share row's own long number, so a later row with the same long
                    // number replaces the earlier value but keeps the first one's position.
                    firstLevelMap.put(memberVO.getLongNumber(), memberVO);
                }
            }
        }
        return firstLevelMap;
    }

    /**
     * 展开第一层级共享成员的下级成员，生成全部共享成员
     */
    public static Collection<ShareMember> getShareMemberMap(Collection<MemberVO> firstLevelShareNodes, EpbsMemberCache memberCache, Map<Integer, Integer> dseqMap) {
        List<ShareMember> shareList = new ArrayList<>(firstLevelShareNodes.size());
        // Subtrees are expanded in order of the parent's seq, so dseq numbers are handed out in
        // that order. Every row needs a parent whose id and level are set, because both are
        // unboxed to primitives here.
        firstLevelShareNodes.stream().sorted(Comparator.comparingInt(vo -> vo.getParent().getSeq())).forEach(vo -> {
            MemberVO parent = vo.getParent();
            // The referenced member must be in the cache, as getFirstLevelShareMemberMap checks; a
            // null here would fail on refMember.getId().
            addShareMember(shareList, memberCache.getMember(vo.getRefMemberId()), parent.getId(), parent.getLongNumber(), parent.getLevel(), parent.getViewId(), memberCache, dseqMap);
        });
        return shareList;
    }

    /**
     * Pre-order recursion: a node is added before its children, and each child's parent is the
     * generated id of its share copy, not the original member. Example: a parent with long number
     * "A" at level 1 sharing "B", which has child "C", yields "A!B" at level 2, then "A!B!C" at
     * level 3.
     */
    private static void addShareMember(List<ShareMember> shareList, MemberBean refMember, long parentId, String parentLongNumber, int parentLevel,
            long viewId, EpbsMemberCache memberCache, Map<Integer, Integer> dseqMap) {
        int level = parentLevel + 1;
        List<MemberBean> children = memberCache.getChildren(refMember.getId());
        // merge puts 1 for a level not yet in the map and otherwise adds 1. For example, if the
        // caller seeded level 2 with 5, the next two level-2 shares get 6 and 7. The leaf flag
        // comes from the referenced member having no cached children.
        ShareMember shareMember = new ShareMember(ID.genLongId(), refMember.getId(), refMember.getNumber(), parentLongNumber + "!" + refMember.getNumber(),
                parentId, level, dseqMap.merge(level, 1, Integer::sum), viewId, children.isEmpty());
        shareList.add(shareMember);
        for (MemberBean child : children) {
            addShareMember(shareList, child, shareMember.getId(), shareMember.getLongNumber(), level, viewId, memberCache, dseqMap);
        }
    }

    /**
     * 生成共享成员数据，parents 返回接收共享成员的原有父级成员
     */
    public static Map<String, DynamicObject> getShareMemberMap(Collection<ShareMember> shareList, DimTypeBean dimType, EpbsMemberCache memberCache, List<Long> parents) {
        Map<String, DynamicObject> shareMemberMap = new LinkedHashMap<>(shareList.size());
        // Empty input returns at once, without loading anything and without touching parents.
        if (shareList.isEmpty()) {
            return shareMemberMap;
        }
        String entity = dimType.getMemberTreemodel();
        // Ids generated in this batch; used below to tell new share parents from existing members.
        Set<Long> newIds = shareList.stream().map(ShareMember::getId).collect(Collectors.toSet());
        // Referenced members and views are each loaded in one batch query, keyed by id, instead of
        // once per share member.
        Map<Object, DynamicObject> refMap = BusinessDataServiceHelper.loadFromCache(entity,
                new QFilter("id", "in", shareList.stream().map(ShareMember::getRefMemberId).collect(Collectors.toSet())).toArray());
        Map<Object, DynamicObject> viewMap = BusinessDataServiceHelper.loadFromCache("epbs_struct_view",
                new QFilter("id", "in", shareList.stream().map(ShareMember::getViewId).collect(Collectors.toSet())).toArray());
        for (ShareMember shareMember : shareList) {
            DynamicObject ref = refMap.get(shareMember.getRefMemberId());
            DynamicObject member = BusinessDataServiceHelper.newDynamicObject(entity);
            member.set("id", shareMember.getId());
            member.set("number", shareMember.getNumber());
            // Name, model and dimension come from the referenced member; number, tree position and
            // sequence come from the share bean.
            member.set("name", ref.get("name"));
            member.set("model", ref.get("model"));
            member.set("dimension", ref.get("dimension"));
            member.set("view", viewMap.get(shareMember.getViewId()));
            member.set("parent", shareMember.getParentId());
            member.set("longnumber", shareMember.getLongNumber());
            member.set("level", shareMember.getLevel());
            member.set("dseq", shareMember.getDseq());
            member.set("isleaf", shareMember.isLeaf());
            member.set("reftype", MemberRefTypeEnum.SHARE.getValue());
            // A referenced member that is itself a share (non-zero refmember) passes on its own
            // refmember, so the new share points to the source. Example: sharing a member whose
            // refmember is 7 stores 7, while sharing plain member 5 (refmember 0) stores 5.
            member.set("refmember", ref.getLong("refmember") != 0L ? ref.getLong("refmember") : shareMember.getRefMemberId());
            shareMemberMap.put(shareMember.getLongNumber(), member);
            // Only parents outside this batch, i.e. existing members receiving first-level shares,
            // are reported, each at most once. Example: a share under existing parent 100 adds
            // 100, while its child under new id 9001 adds nothing.
            if (!newIds.contains(shareMember.getParentId()) && !parents.contains(shareMember.getParentId())) {
                parents.add(shareMember.getParentId());
            }
        }
        return shareMemberMap;
    }
}
