/*
 * Indexes one dimension's member list two ways: by member id in list order, and by parent id to
 * that parent's children in list order. Both maps are filled once in the constructor; every later
 * call only reads them.
 */
package kd.epm.epbs.common.model.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.common.model.bean.MemberBean;

public class EpbsMemberCache implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<Long, MemberBean> members = new LinkedHashMap<>(16);
    private final Map<Long, List<MemberBean>> children = new HashMap<>(16);

    public EpbsMemberCache(List<MemberBean> memberList) {
        for (MemberBean member : memberList) {
            // A duplicate id replaces the earlier entry here, but both members stay in their
            // parent's child list.
            members.put(member.getId(), member);
            // Members with the same parent value share one list, including top-level members
            // whatever parent value their rows carry.
            children.computeIfAbsent(member.getParentId(), k -> new ArrayList<>(4)).add(member);
        }
    }

    public MemberBean getMember(long id) {
        return members.get(id);
    }

    public List<MemberBean> getChildren(long parentId) {
        // A parent with no children gets a fresh empty list that is not stored in the cache.
        return children.getOrDefault(parentId, new ArrayList<>(0));
    }

    /**
     * 视图内各层级的最大顺序号
     */
    public Map<Integer, Integer> getSeqMap(long viewId) {
        // Example: two members at level 2 with dseq 3 and 5 in the view give {2=5}; levels with no
        // member in the view are absent, and an unknown view gives an empty map.
        Map<Integer, Integer> seqMap = new HashMap<>(16);
        for (MemberBean member : members.values()) {
            if (member.getViewId() == viewId) {
                seqMap.merge(member.getLevel(), member.getDseq(), Math::max);
            }
        }
        return seqMap;
    }
}
