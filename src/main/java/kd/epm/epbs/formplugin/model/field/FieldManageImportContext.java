/*
 * Describes the Excel import template for model fields: its columns, their labels and the
 * drop-down choices for the data type and yes/no flags. getDefaultHeaderData lists twelve columns
 * in a fixed order. Each column is labelled from the field form's entity metadata, which
 * getMainEntityType loads once per context through the model's cache. createTemplateData builds
 * the base template, and dealDimImportEntity then attaches drop-down lists keyed by column index.
 */
package kd.epm.epbs.formplugin.model.field;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.epbs.business.model.field.entity.FieldManageBean;
import kd.epm.epbs.business.model.field.service.FieldManageService;
import kd.epm.epbs.business.model.impor.ImportContext;
import kd.epm.epbs.common.enums.model.ModelFieldDataTypeEnum;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class FieldManageImportContext extends ImportContext<FieldManageBean> {


    /**
     * Model whose cache resolves the metadata entity of the field form.
     */
    private Long modelId;
    private MainEntityType dataEntityType;

    public FieldManageImportContext(Long modelId) {
        this.modelId = modelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public MainEntityType getMainEntityType() {
        // Loaded on first use and kept on this instance, so every header label reuses one lookup.
        if (Objects.isNull(dataEntityType)) {
            dataEntityType = MetadataServiceHelper.getDataEntityType(EpbsModelCacheHelper.get(this.getModelId()).getMetaDataEntity(FieldManageService.FORM_ID));
        }
        return dataEntityType;
    }

    @Override
    protected ImportEntity createTemplateData(boolean isImport) {
        ImportEntity importEntity = super.createTemplateData(isImport);
        dealDimImportEntity(importEntity);
        return importEntity;
    }


    protected void dealDimImportEntity(ImportEntity importData) {
        Map<Integer, String[]> comboBoxList = importData.getComboBoxList();
        Map<String, Integer> headerMap = this.getHeaderMap(importData);
        // The datatype column offers every data type except base data, each written by
        // formatDataType. If the header has no datatype column, no list is added.
        Integer index = headerMap.get("datatype");
        if (index != null) {
            comboBoxList.put(index, Arrays.stream(ModelFieldDataTypeEnum.values()).filter(e -> e != ModelFieldDataTypeEnum.BASEDATA).map(FieldManageImportContext::formatDataType).toArray(String[]::new));
        }
        // The four flag columns get yes/no lists; the header map is passed along so each list
        // lands on its column's index.
        inputYesAndNo(comboBoxList, headerMap, FieldManageService.IS_METRIC_DYNAMIC_CALC_KEY);
        inputYesAndNo(comboBoxList, headerMap, FieldManageService.IS_METRIC_KEY);
        inputYesAndNo(comboBoxList, headerMap, FieldManageService.IS_MUSTINPUT_KEY);
        inputYesAndNo(comboBoxList, headerMap, FieldManageService.IS_DYNAMIC_CALC_KEY);
    }

    public String getTemplateName() {
        return this.getMainEntityType().getDisplayName().toString();
    }

    public static String formatDataType(ModelFieldDataTypeEnum dataType) {
        // Gives the type's description followed by its code in parentheses, for example "Text(1)"
        // for description Text and code 1.
        return String.format("%1$s(%2$s)", dataType.getDesc().getDescription(), dataType.getCode());
    }

    protected Map<String, Header> getDefaultHeaderData() {
        // Keys are column positions as strings. Because size is post-incremented, number is key
        // "0" and field size is "11", and the LinkedHashMap keeps that insertion order.
        Map<String, Header> headerData = new LinkedHashMap<>(32);
        int size = 0;
        // Labels of the dimension and view columns end in "." plus this display name of number.
        String numberDisplayName = this.getMainEntityType().getProperty("number").getDisplayName().toString();
        headerData.put(String.valueOf(size++), genHeader("number", true));
        headerData.put(String.valueOf(size++), genHeader("name", true));
        headerData.put(String.valueOf(size++), genHeader("description", false));
        headerData.put(String.valueOf(size++), genHeader(FieldManageService.DATATYPE_KEY, true));
        headerData.put(String.valueOf(size++), genHeader(FieldManageService.DIM_KEY, "." + numberDisplayName, false));
        headerData.put(String.valueOf(size++), genHeader(FieldManageService.DIM_VIEWS_KEY, "." + numberDisplayName, false));
        headerData.put(String.valueOf(size++), genHeader(FieldManageService.IS_DYNAMIC_CALC_KEY, false));
        headerData.put(String.valueOf(size++), genHeader(FieldManageService.IS_MUSTINPUT_KEY, false));
        headerData.put(String.valueOf(size++), genHeader(FieldManageService.IS_METRIC_KEY, false));
        headerData.put(String.valueOf(size++), genHeader(FieldManageService.IS_METRIC_DYNAMIC_CALC_KEY, false));
        headerData.put(String.valueOf(size++), genHeader(FieldManageService.ENUM_KEY, false));
        headerData.put(String.valueOf(size++), genHeader(FieldManageService.FIELD_SIZE_KEY, false));
        return headerData;
    }

    private Header genHeader(String key, boolean mustInput) {
        return genHeader(key, "", mustInput);
    }

    private Header genHeader(String key, String suffix, boolean mustInput) {
        // Required columns get a leading * on the label and a localized required note; optional
        // columns get the plain label and an optional note.
        String displayName = this.getMainEntityType().getProperty(key).getDisplayName().toString() + suffix;
        return new Header(key, mustInput ? "*" + displayName : displayName,
                mustInput ? ResManager.loadKDString("必填项", "FieldManageImportContext_1", "epm-epbs-formplugin", new Object[0]) :
                        ResManager.loadKDString("非必填项", "FieldManageImportContext_2", "epm-epbs-formplugin", new Object[0]));
    }

}
