/*
 * Immutable serializable value for one share member still to be saved. It carries a generated id,
 * the referenced member's id and number, its position in the tree, a display sequence and a leaf
 * flag. MemberShareHelper creates it during subtree expansion and later reads it back to build
 * entity rows.
 */
package kd.epm.epbs.business.model.member.bean;

import java.io.Serializable;

public class ShareMember implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long id;
    private final long refMemberId;
    private final String number;
    /**
     * The parent's long number, then "!", then this member's number.
     */
    private final String longNumber;
    private final long parentId;
    private final int level;
    /**
     * Running position among all share members at this level that were built with the same
     * sequence map; it does not restart per parent.
     */
    private final int dseq;
    private final long viewId;
    /**
     * True when the referenced member had no children in the member cache.
     */
    private final boolean leaf;

    public ShareMember(long id, long refMemberId, String number, String longNumber, long parentId, int level, int dseq, long viewId, boolean leaf) {
        this.id = id;
        this.refMemberId = refMemberId;
        this.number = number;
        this.longNumber = longNumber;
        this.parentId = parentId;
        this.level = level;
        this.dseq = dseq;
        this.viewId = viewId;
        this.leaf = leaf;
    }

    public long getId() {
        return id;
    }

    public long getRefMemberId() {
        return refMemberId;
    }

    public String getNumber() {
        return number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public long getParentId() {
        return parentId;
    }

    public int getLevel() {
        return level;
    }

    public int getDseq() {
        return dseq;
    }

    public long getViewId() {
        return viewId;
    }

    public boolean isLeaf() {
        return leaf;
    }
}
