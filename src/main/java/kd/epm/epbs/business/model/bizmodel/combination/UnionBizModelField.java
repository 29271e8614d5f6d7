package kd.epm.epbs.business.model.bizmodel.combination;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.BizModelFieldInfoBean;

/**
 * A field of a union model: either a field of a member model (its info) or a field of its own.
 */
public class UnionBizModelField extends BizModelFieldBean {
    private static final long serialVersionUID = 1L;
    private final BizModelFieldInfoBean bizModelFieldInfo;

    public UnionBizModelField(DynamicObject field, BizModelFieldInfoBean bizModelFieldInfo) {
        super(field);
        this.bizModelFieldInfo = bizModelFieldInfo;
    }

    public BizModelFieldInfoBean getBizModelFieldInfo() {
        return bizModelFieldInfo;
    }
}
