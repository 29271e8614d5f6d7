/*
 * Immutable snapshot of one dimension member row, copied field by field from a query result;
 * EpbsMemberCacheHelper builds one per member row and EpbsMemberCache indexes them by id and by
 * parent id.
 */
package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class MemberBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long id;
    private final String number;
    private final long parentId;
    private final String longNumber;
    private final int level;
    private final int dseq;
    private final long viewId;
    private final long dimensionId;

    /**
     * The row must carry the columns id, number, parent, longnumber, level, dseq, viewid and
     * dimensionid; the last two come from the aliases in EpbsMemberCacheHelper's select list.
     */
    public MemberBean(DynamicObject row) {
        this.id = row.getLong("id");
        this.number = row.getString("number");
        // Used by EpbsMemberCache as the key that groups siblings.
        this.parentId = row.getLong("parent");
        this.longNumber = row.getString("longnumber");
        this.level = row.getInt("level");
        this.dseq = row.getInt("dseq");
        this.viewId = row.getLong("viewid");
        this.dimensionId = row.getLong("dimensionid");
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public long getParentId() {
        return parentId;
    }

    public String getLongNumber() {
        return longNumber;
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

    public long getDimensionId() {
        return dimensionId;
    }
}
