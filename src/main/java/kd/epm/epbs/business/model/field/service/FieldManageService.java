/*
 * Reads, writes and synchronises the managed fields of one model. fromDynamicObject turns a stored
 * field record into a FieldManageBean, and fill does the reverse. batchSave creates new records,
 * while saveAndSyncRef updates one record and then copies its settings to every biz model field
 * whose reffield points at it. Form ids come from the model cache for the model given to the
 * constructor. The remaining helpers answer form questions, such as which controls to lock or
 * which models refer to a field.
 */
package kd.epm.epbs.business.model.field.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.field.entity.FieldManageBean;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.ModelFieldDataTypeEnum;
import kd.epm.epbs.common.model.bean.RelationFieldBaseDatasBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.StringUtils;

public class FieldManageService {
    /**
     * Base form id. getFormId maps it through the model cache, so records are read and written
     * under the model's own entity name.
     */
    public static final String FORM_ID = "emr_fieldmanage";
    public static final String DIM_KEY = "dimension";
    public static final String DIM_VIEWS_KEY = "dimviews";
    public static final String ENUM_KEY = "enum";
    public static final String DATATYPE_KEY = "datatype";
    public static final String REF_ID_KEY = "refid";
    public static final String JSON_KEY = "viewjson";
    public static final String BASEDATAS_KEY = "basedatas";
    public static final String FIELD_SIZE_KEY = "fieldsize";
    public static final String IS_MUSTINPUT_KEY = "ismustinput";
    public static final String IS_DYNAMIC_CALC_KEY = "isdynamiccalc";
    public static final String IS_METRIC_KEY = "ismetric";
    public static final String IS_METRIC_DYNAMIC_CALC_KEY = "ismetricdynamiccalc";
    /**
     * Entity of the biz model fields; its reffield column points back at a managed field.
     */
    private static final String REF_ENTITY = "epbs_relationmodelentity";

    /**
     * Fixed per instance: getFormId uses it to pick the metadata cache, and fill stamps it into
     * every record it writes.
     */
    private final long modelId;

    public FieldManageService(long modelId) {
        this.modelId = modelId;
    }

    /**
     * Looks up the model cache on each call rather than keeping the result.
     */
    public String getFormId() {
        return EpbsModelCacheHelper.get(modelId).getMetaDataEntity(FORM_ID);
    }

    public static FieldManageBean fromDynamicObject(DynamicObject field) {
        FieldManageBean bean = new FieldManageBean();
        bean.setId(field.getLong("id"));
        bean.setModelId(field.getLong("model_id"));
        bean.setNumber(field.getString("number"));
        bean.setName(field.getLocaleString("name"));
        bean.setDescription(field.getLocaleString("description"));
        // The data type is restored before the base data branch below, because that branch depends
        // on it.
        bean.setDataType(ModelFieldDataTypeEnum.getByCode(field.getString(DATATYPE_KEY)));
        bean.setRefId(field.getLong(REF_ID_KEY));
        bean.setViewIds(getViewIds(field.getDynamicObjectCollection(DIM_VIEWS_KEY)));
        // Only BASEDATA fields with a non-empty viewjson get base data entries. For other types
        // fill stores view JSON in that column, and it is not parsed here.
        if (bean.getDataType() == ModelFieldDataTypeEnum.BASEDATA && StringUtils.isNotEmpty(field.getString(JSON_KEY))) {
            for (JSONObject row : JSON.parseArray(field.getString(JSON_KEY), JSONObject.class)) {
                // fastjson's getLongValue and getBooleanValue give 0 and false for missing keys,
                // so a partial row still yields an entry.
                bean.getBaseDatas().add(new RelationFieldBaseDatasBean(row.getString("bdValue"), row.getLongValue("bdObjectId"),
                        row.getBooleanValue("bdIsCustom"), row.getBooleanValue("bdEnableFlag")));
            }
        }
        bean.setFieldSize(field.getInt(FIELD_SIZE_KEY));
        bean.setMustInput(field.getBoolean(IS_MUSTINPUT_KEY));
        bean.setDynamicCalc(field.getBoolean(IS_DYNAMIC_CALC_KEY));
        bean.setMetric(field.getBoolean(IS_METRIC_KEY));
        bean.setMetricDynamicCalc(field.getBoolean(IS_METRIC_DYNAMIC_CALC_KEY));
        bean.setCreateType(field.getString("createtype"));
        bean.setEnable(field.getBoolean("enable"));
        return bean;
    }

    private static List<Long> getViewIds(DynamicObjectCollection views) {
        // Keeps the order of the rows and reads only the referenced id, not the view object.
        return views.stream().map(view -> view.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    /**
     * Builds a JSON array with one {id, number} object per dimension view row; for example, two
     * views give [{"id":1,"number":"V1"},{"id":2,"number":"V2"}]. With no rows it returns an empty
     * string rather than "[]".
     */
    public static String genJsonStrFromPanel(DynamicObject field) {
        List<JSONObject> views = new ArrayList<>(4);
        for (DynamicObject row : field.getDynamicObjectCollection(DIM_VIEWS_KEY)) {
            DynamicObject view = row.getDynamicObject("fbasedataid");
            JSONObject json = new JSONObject();
            json.put("id", view.getLong("id"));
            json.put("number", view.getString("number"));
            views.add(json);
        }
        return views.isEmpty() ? "" : JSON.toJSONString(views);
    }

    /**
     * Values the form is reset to when the data type changes. The type-specific references are
     * cleared, STRING gets a field size of 200 and every other type 0, dynamic calc and metric are
     * turned off, and metric dynamic calc defaults to whether the type supports it. The
     * LinkedHashMap keeps this insertion order when iterated.
     */
    public static Map<String, Object> getDataTypeInitPropValue(ModelFieldDataTypeEnum dataType) {
        Map<String, Object> values = new LinkedHashMap<>(16);
        values.put(DIM_KEY, null);
        values.put(ENUM_KEY, null);
        values.put("basedataid", null);
        values.put(FIELD_SIZE_KEY, dataType == ModelFieldDataTypeEnum.STRING ? 200 : 0);
        values.put(IS_DYNAMIC_CALC_KEY, false);
        values.put(IS_METRIC_KEY, false);
        values.put(IS_METRIC_DYNAMIC_CALC_KEY, dataType.isSupportMetricDynamicCalc());
        return values;
    }

    /**
     * Any key other than the first three, including IS_METRIC_DYNAMIC_CALC_KEY, falls to the
     * default and returns the metric dynamic calc flag.
     */
    public static boolean getPropBoolean(String key, FieldManageBean bean) {
        switch (key) {
            case IS_MUSTINPUT_KEY:
                return bean.isMustInput();
            case IS_DYNAMIC_CALC_KEY:
                return bean.isDynamicCalc();
            case IS_METRIC_KEY:
                return bean.isMetric();
            default:
                return bean.isMetricDynamicCalc();
        }
    }

    public Map<Object, DynamicObject> getDynamicObjectMap(QFilter qFilter) {
        // Reads through the platform cache under the model's form id; the map's values are the
        // loaded records.
        return BusinessDataServiceHelper.loadFromCache(getFormId(), qFilter.toArray());
    }

    public List<FieldManageBean> getBeans(QFilter qFilter) {
        return getDynamicObjectMap(qFilter).values().stream().map(FieldManageService::fromDynamicObject).collect(Collectors.toList());
    }

    /**
     * When two fields share a number, the first one the stream meets is kept and the rest are
     * dropped.
     */
    public Map<String, FieldManageBean> getNumber2BeanMapByModelId() {
        return getBeans(new QFilter("model", "=", modelId)).stream()
                .collect(Collectors.toMap(FieldManageBean::getNumber, Function.identity(), (a, b) -> a));
    }

    /**
     * Controls locked while a biz model field still refers to this field.
     */
    public List<String> getDisableEditControl(long id, ModelFieldDataTypeEnum dataType) {
        // A single reference row is enough to lock the controls; with none, nothing is locked.
        if (!QueryServiceHelper.exists(REF_ENTITY, new QFilter("reffield", "=", id).toArray())) {
            return Collections.emptyList();
        }
        // Number and data type are always locked once the field is referenced. The list is mutable
        // so that the control for the type's own reference can be added.
        List<String> keys = new ArrayList<>(Arrays.asList("number", DATATYPE_KEY));
        if (dataType == ModelFieldDataTypeEnum.DIMENSION) {
            keys.add(DIM_KEY);
        } else if (dataType == ModelFieldDataTypeEnum.ENUMTP) {
            keys.add(ENUM_KEY);
        } else if (dataType == ModelFieldDataTypeEnum.BASEDATA) {
            keys.add("basedataid");
        }
        return keys;
    }

    public Map<Long, String> queryRefDataModelName(Collection<Long> ids) {
        // Groups the names of the biz models that refer to each field id and joins them with
        // commas; the LinkedHashSet drops repeats and keeps first-seen order. Example: rows for
        // field 7 from models A, B, A give 7 -> "A,B". Rows without a model name are skipped, and
        // ids with no references are absent from the map.
        return QueryServiceHelper.query(REF_ENTITY, "reffield,bizmodel.name as bizmodelname", new QFilter("reffield", "in", ids).toArray())
                .stream().filter(row -> row.getString("bizmodelname") != null)
                .collect(Collectors.groupingBy(row -> row.getLong("reffield"), Collectors.mapping(row -> row.getString("bizmodelname"),
                        Collectors.collectingAndThen(Collectors.toCollection(LinkedHashSet::new), names -> String.join(",", names)))));
    }

    public void updateEnable(List<Long> ids, boolean enable) {
        // Only id and enable are loaded, so the save writes just the enable flag. Ids with no
        // stored record are not in the result and are skipped.
        DynamicObject[] fields = BusinessDataServiceHelper.load(getFormId(), "id,enable", new QFilter("id", "in", ids).toArray());
        for (DynamicObject field : fields) {
            field.set("enable", enable);
        }
        SaveServiceHelper.save(fields);
    }

    public void batchSave(List<FieldManageBean> beans) {
        // Every bean becomes a new record. fill does not copy the bean's id, so that id plays no
        // part here.
        SaveServiceHelper.save(beans.stream().map(bean -> fill(BusinessDataServiceHelper.newDynamicObject(getFormId()), bean))
                .toArray(DynamicObject[]::new));
    }

    /**
     * Saves an edited field and carries what a biz model takes from it when picked to the biz model fields that refer to it.
     */
    public void saveAndSyncRef(FieldManageBean bean) {
        // The field itself is saved before the references are touched. The record is loaded by the
        // bean's id and then overwritten by fill.
        SaveServiceHelper.save(new DynamicObject[]{fill(BusinessDataServiceHelper.loadSingle(bean.getId(), getFormId()), bean)});
        // Loads every biz model field that refers to this one, with only the columns the loop
        // below writes.
        DynamicObject[] refs = BusinessDataServiceHelper.load(REF_ENTITY, "id,name,description,ismustinput,ismetric,aggoprttype,dimmembers,enum,fieldsize",
                new QFilter("reffield", "=", bean.getId()).toArray());
        boolean isDim = bean.getDataType() == ModelFieldDataTypeEnum.DIMENSION;
        // Dimensions take the dynamic calc flag directly. Other types count as dynamic only when
        // both metric and metric dynamic calc are set; for example, metric false with metric
        // dynamic calc true gives STORED.
        boolean dynamicCalc = isDim ? bean.isDynamicCalc() : bean.isMetric() && bean.isMetricDynamicCalc();
        for (DynamicObject ref : refs) {
            ref.set("name", bean.getName());
            ref.set("description", bean.getDescription());
            ref.set(IS_MUSTINPUT_KEY, bean.isMustInput());
            ref.set(IS_METRIC_KEY, bean.isMetric());
            ref.set("aggoprttype", (dynamicCalc ? BizModelStorageTypeEnum.DYNAMIC_CALC : BizModelStorageTypeEnum.STORED).getValue());
            if (isDim) {
                DynamicObjectCollection views = ref.getDynamicObjectCollection("dimmembers");
                // The member view rows are cleared and rebuilt from the bean's view ids, so a view
                // removed from the field also leaves each reference.
                views.clear();
                bean.getViewIds().forEach(viewId -> views.addNew().set("view", viewId));
            } else if (bean.getDataType() == ModelFieldDataTypeEnum.ENUMTP) {
                ref.set(ENUM_KEY, bean.getEnumId());
            } else if (bean.getDataType() == ModelFieldDataTypeEnum.STRING) {
                ref.set(FIELD_SIZE_KEY, bean.getFieldSize());
            }
        }
        SaveServiceHelper.save(refs);
    }

    private DynamicObject fill(DynamicObject field, FieldManageBean bean) {
        // Every managed column is written, so a loaded record ends up holding only the bean's
        // values.
        field.set("model", modelId);
        field.set("number", bean.getNumber());
        field.set("name", bean.getName());
        field.set("description", bean.getDescription());
        field.set(DATATYPE_KEY, bean.getDataType().getCode());
        field.set(REF_ID_KEY, bean.getRefId());
        field.set(FIELD_SIZE_KEY, bean.getFieldSize());
        field.set(IS_MUSTINPUT_KEY, bean.isMustInput());
        field.set(IS_DYNAMIC_CALC_KEY, bean.isDynamicCalc());
        field.set(IS_METRIC_KEY, bean.isMetric());
        field.set(IS_METRIC_DYNAMIC_CALC_KEY, bean.isMetricDynamicCalc());
        field.set("createtype", bean.getCreateType());
        field.set("enable", bean.isEnable());
        // dimension, enum and basedataid are all derived from refId by type, so at most one of
        // them holds it and the others get 0. For example, an ENUMTP field with refId 9 writes
        // dimension 0, enum 9 and basedataid 0.
        field.set(DIM_KEY, bean.getDimensionId());
        field.set(ENUM_KEY, bean.getEnumId());
        field.set("basedataid", bean.getDataType() == ModelFieldDataTypeEnum.BASEDATA ? bean.getRefId() : 0L);
        field.set(DIM_VIEWS_KEY, bean.getViewIds());
        // For non-BASEDATA types the view JSON is built from the dimviews set on the line above,
        // so that line must stay first. BASEDATA fields store their base data list as JSON
        // instead.
        field.set(JSON_KEY, bean.getDataType() == ModelFieldDataTypeEnum.BASEDATA ? JSON.toJSONString(bean.getBaseDatas()) : genJsonStrFromPanel(field));
        return field;
    }
}
