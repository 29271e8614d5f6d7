/*
 * Classifies a dimension from its relation type and its metric flag.
 */
package kd.epm.epbs.common.enums.model;

import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;

public enum MDDimTypeEnum {
    NORMAL("1"),
    METRIC("2"),
    EXDEND("3");

    private final String type;

    MDDimTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public static MDDimTypeEnum getMDDimTypeEnum(String relationType, Boolean isMetric) {
        // Dimension-library and model relations are always NORMAL. Any other relation type, null
        // included, is METRIC only when isMetric is TRUE, so a null flag counts as false.
        if (RelationTypeEnum.DIMLIB.getType().equals(relationType) || RelationTypeEnum.MODEL.getType().equals(relationType)) {
            return NORMAL;
        }
        return Boolean.TRUE.equals(isMetric) ? METRIC : EXDEND;
    }
}
