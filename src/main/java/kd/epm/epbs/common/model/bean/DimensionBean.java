/*
 * Dimension cache entry that adds its dimension type to the id, number and name kept by Dimension;
 * EpbsModelCache creates one per epbs_dimension row of a model.
 */
package kd.epm.epbs.common.model.bean;

import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.epbs.common.cache.model.Dimension;

public class DimensionBean extends Dimension {
    private static final long serialVersionUID = 1L;
    /**
     * Null when the dimension's type id has no epbs_dimtype row.
     */
    private final DimTypeBean dimType;

    public DimensionBean(long id, String number, ILocaleString name, DimTypeBean dimType) {
        super(id, number, name);
        this.dimType = dimType;
    }

    public DimTypeBean getDimType() {
        return dimType;
    }
}
