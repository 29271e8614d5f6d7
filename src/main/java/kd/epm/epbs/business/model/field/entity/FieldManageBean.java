/*
 * Serializable form of one managed field, as FieldManageService reads and writes it. A single
 * refId serves every referencing data type, and getDimensionId and getEnumId hand it out only when
 * dataType matches; otherwise they return 0. The view id and base data lists start empty, and
 * getBaseDatas returns the live list that callers fill in place.
 */
package kd.epm.epbs.business.model.field.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.epbs.common.enums.model.ModelFieldDataTypeEnum;
import kd.epm.epbs.common.model.bean.RelationFieldBaseDatasBean;

public class FieldManageBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private long id;
    private long modelId;
    private String number;
    private ILocaleString name;
    private ILocaleString description;
    private ModelFieldDataTypeEnum dataType;
    /**
     * Holds the dimension, enum or base data id, and its meaning follows dataType. Example:
     * dataType DIMENSION with refId 12 gives getDimensionId 12 and getEnumId 0.
     */
    private long refId;
    /**
     * Ids of the dimension views in the order they were read; setViewIds replaces the list rather
     * than copying into it.
     */
    private List<Long> viewIds = new ArrayList<>(4);
    /**
     * Filled only for BASEDATA fields. There is no setter, so entries are added through
     * getBaseDatas.
     */
    private List<RelationFieldBaseDatasBean> baseDatas = new ArrayList<>(4);
    /**
     * For STRING fields FieldManageService resets this to 200 when the type is chosen; every other
     * type gets 0.
     */
    private int fieldSize;
    private boolean mustInput;
    private boolean dynamicCalc;
    private boolean metric;
    private boolean metricDynamicCalc;
    private String createType;
    private boolean enable;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public ILocaleString getDescription() {
        return description;
    }

    public void setDescription(ILocaleString description) {
        this.description = description;
    }

    public ModelFieldDataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(ModelFieldDataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public long getRefId() {
        return refId;
    }

    public void setRefId(long refId) {
        this.refId = refId;
    }

    /**
     * A null dataType matches neither branch, so both derived ids are 0 in that case.
     */
    public long getDimensionId() {
        return dataType == ModelFieldDataTypeEnum.DIMENSION ? refId : 0L;
    }

    public long getEnumId() {
        return dataType == ModelFieldDataTypeEnum.ENUMTP ? refId : 0L;
    }

    public List<Long> getViewIds() {
        return viewIds;
    }

    public void setViewIds(List<Long> viewIds) {
        this.viewIds = viewIds;
    }

    public List<RelationFieldBaseDatasBean> getBaseDatas() {
        return baseDatas;
    }

    public int getFieldSize() {
        return fieldSize;
    }

    public void setFieldSize(int fieldSize) {
        this.fieldSize = fieldSize;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isDynamicCalc() {
        return dynamicCalc;
    }

    public void setDynamicCalc(boolean dynamicCalc) {
        this.dynamicCalc = dynamicCalc;
    }

    public boolean isMetric() {
        return metric;
    }

    public void setMetric(boolean metric) {
        this.metric = metric;
    }

    public boolean isMetricDynamicCalc() {
        return metricDynamicCalc;
    }

    public void setMetricDynamicCalc(boolean metricDynamicCalc) {
        this.metricDynamicCalc = metricDynamicCalc;
    }

    public String getCreateType() {
        return createType;
    }

    public void setCreateType(String createType) {
        this.createType = createType;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
