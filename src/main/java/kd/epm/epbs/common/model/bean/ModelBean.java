/*
 * Model identity built by EpbsModelCache from an epbs_model row: id, number and source app number,
 * all held by BaseModelBean.
 */
package kd.epm.epbs.common.model.bean;

import kd.epm.epbs.common.bean.BaseModelBean;

public class ModelBean extends BaseModelBean {
    private static final long serialVersionUID = 1L;

    public ModelBean(long id, String number, String srcAppNum) {
        super(id, number, srcAppNum);
    }
}
