/*
 * Mutable serializable row describing one member: its id, numbers, level, sort seq and view. It
 * also holds its parent, both as id and number and as a linked object, plus a share flag with the
 * referenced member's id. MemberShareHelper reads the share flag, reference id, number and long
 * number, and through getParent the parent's id, long number, level, seq and view.
 */
package kd.epm.epbs.business.model.view.bean.vo;

import java.io.Serializable;

public class MemberVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String number;
    private String longNumber;
    /**
     * Boxed, so it can be null; MemberShareHelper unboxes the parent's level and would fail on
     * null.
     */
    private Integer level;
    private int seq;
    private long viewId;
    /**
     * Settable only; no getter reads it back.
     */
    private Long parentId;
    private String parentNumber;
    /**
     * Object link to the parent row, which must be set on share rows before their subtree is
     * expanded.
     */
    private MemberVO parent;
    /**
     * Id of the member a share row copies; only read for rows whose share flag is set.
     */
    private Long refMemberId;
    private boolean share;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public long getViewId() {
        return viewId;
    }

    public void setViewId(long viewId) {
        this.viewId = viewId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    public MemberVO getParent() {
        return parent;
    }

    public void setParent(MemberVO parent) {
        this.parent = parent;
    }

    public Long getRefMemberId() {
        return refMemberId;
    }

    public void setRefMemberId(Long refMemberId) {
        this.refMemberId = refMemberId;
    }

    public boolean isShare() {
        return share;
    }

    public void setShare(boolean share) {
        this.share = share;
    }
}
