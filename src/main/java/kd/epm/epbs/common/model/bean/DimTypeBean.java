/*
 * Immutable serializable description of a dimension type: its DimTypeEnum, a member tree entity
 * name and a view flag, built by DimTypeCacheHelper from one epbs_dimtype row.
 */
package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

import kd.epm.epbs.common.enums.model.DimTypeEnum;

public class DimTypeBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DimTypeEnum dimTypeEnum;
    /**
     * Entity name that EpbsMemberCacheHelper queries to load the members of dimensions of this
     * type.
     */
    private final String memberTreemodel;
    private final boolean showView;

    public DimTypeBean(DimTypeEnum dimTypeEnum, String memberTreemodel, boolean showView) {
        this.dimTypeEnum = dimTypeEnum;
        this.memberTreemodel = memberTreemodel;
        this.showView = showView;
    }

    public DimTypeEnum getDimTypeEnum() {
        return dimTypeEnum;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    public boolean isShowView() {
        return showView;
    }
}
