package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

import kd.epm.epbs.common.enums.model.DimTypeEnum;

public class DimTypeBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long id;
    private final DimTypeEnum dimTypeEnum;
    private final String memberTreemodel;
    private final boolean showView;

    public DimTypeBean(long id, DimTypeEnum dimTypeEnum, String memberTreemodel, boolean showView) {
        this.id = id;
        this.dimTypeEnum = dimTypeEnum;
        this.memberTreemodel = memberTreemodel;
        this.showView = showView;
    }

    public long getId() {
        return id;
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
