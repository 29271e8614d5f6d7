/*
 * Biz model bean that loads its stored field rows lazily and returns them by field id.
 */
package kd.epm.epbs.common.model.bean;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizModelBean extends AbstractBizModelBean {
    private static final long serialVersionUID = 1L;
    /**
     * Transient, so a deserialized copy starts at null and loads the fields again from the
     * database on first use.
     */
    private transient Map<Long, BizModelFieldBean> bizModelFieldMap;

    public BizModelBean(long id, String cube) {
        super(id, cube);
    }

    public Map<Long, BizModelFieldBean> getBizModelFieldMap() {
        if (bizModelFieldMap == null) {
            bizModelFieldMap = new LinkedHashMap<>(16);
            // Loads this model's field rows ordered by dseq into a linked map, so iteration keeps
            // that order; once built, the map is not refreshed.
            for (DynamicObject field : BusinessDataServiceHelper.load("epbs_relationmodelentity", "id",
                    new QFilter("bizmodel", "=", getId()).toArray(), "dseq")) {
                bizModelFieldMap.put(field.getLong("id"), new BizModelFieldBean(field));
            }
        }
        return bizModelFieldMap;
    }

    public BizModelFieldBean getBizModelDim(long fieldId) {
        // Gives null when the field id is not one of this model's rows.
        return getBizModelFieldMap().get(fieldId);
    }
}
