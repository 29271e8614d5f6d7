/*
 * Turns rows of an uploaded workbook into new FieldManageBean records and saves them in one batch.
 * transDataList walks the rows up to the context limit and converts each one with toData. It
 * rejects a number repeated within the file or already present in the model. Each row's error is
 * stored in the ValidResult under its sheet row number, and processing moves on to the next row.
 * toData checks number, name and description, then resolves references by data type: dimension and
 * views through the model cache, enum through a thread-cached map, and string length by parsing.
 * It also reads the flag columns. save passes the accepted beans to FieldManageService.batchSave.
 */
package kd.epm.epbs.formplugin.model.field;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.business.model.field.entity.FieldManageBean;
import kd.epm.epbs.business.model.field.service.FieldManageService;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.enums.model.ModelFieldDataTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.EnumFactory;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.BizRequire;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.MetaUtils;
import kd.epm.epbs.common.util.StringUtils;

public class FieldManageExcelImportHandler extends ExcelImportHandler<FieldManageImportContext, FieldManageBean> {

    /**
     * Loaded once from the context's model id in the constructor and shared by every row toData
     * converts, for dimension and view lookups.
     */
    private EpbsModelCache modelCache;

    public FieldManageExcelImportHandler(FieldManageImportContext context) {
        super(context);
        this.modelCache = EpbsModelCacheHelper.get(context.getModelId());
    }

    @Override
    public void save(List<FieldManageBean> data) {
        // Each call builds a new FieldManageService bound to the context's model id.
        getFieldService().batchSave(data);
    }

    protected FieldManageService getFieldService() {
        return new FieldManageService(getContext().getModelId());
    }

    /**
     * 转换成model的对象
     * 
     * @param workBookData
     * @param workValid
     * @return
     */
    @Override
    protected List<FieldManageBean> transDataList(WorkBookData workBookData, ValidResult<String> workValid) {
        // Accepted beans are appended to the context's own list, so the returned list is that
        // list, including anything it already held.
        List<FieldManageBean> excelDataList = getContext().getExcelDataList();
        List<Map<Integer, String>> rows = workBookData.getRows();
        Map<String, Integer> headMap = workBookData.getHeadIndexMap();
        // 检查是否有重复的编码
        Map<String, FieldManageBean> oldFieldMap = getFieldService().getNumber2BeanMapByModelId();
        Set<String> importedNumbers = new HashSet<>();
        for (int i = 0; i < rows.size(); i++) {
            Map<Integer, String> row = rows.get(i);
            // At most limit rows are read; rows past that are silently ignored.
            if (i >= getContext().getLimit()) {
                break;
            }
            if (MapUtils.isEmpty(row)) {
                continue;
            }
            // The reported row number assumes data starts two rows under the header. With a header
            // row index of 2, the row at i = 0 is reported as "4".
            int rowIndex = i + getContext().getHeaderRowIndex() + 2;
            try {
                FieldManageBean data = toData(row, headMap);
                if (data != null) {
                    // Set.add returns false for a repeat, so the first row using a number is
                    // accepted and every later row with that number is reported as a duplicate.
                    if (!importedNumbers.add(data.getNumber())) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("导入数据中存在重复编码“%s”，请修改后重试。",
                                        "FieldManageExcelImportHandler_1", "epm-epbs-formplugin"),
                                data.getNumber()));
                    }
                    FieldManageBean bean = oldFieldMap.get(data.getNumber());
                    if (bean != null) {
                        throw new KDBizException(ResManager.loadKDString("字段编码已存在不允许新增。",
                                "FieldManageExcelImportHandler_2", "epm-epbs-formplugin"));
                    }
                    excelDataList.add(data);
                }
            } catch (Exception e) {
                workValid.setOk(false);
                workValid.getValidResultMap().put(String.valueOf(rowIndex), e.getMessage());
            }
        }
        return excelDataList;
    }

    /**
     * 从excel的行内容抓转换成实体对象
     * 
     * @param rowData 行数据
     * @param headMap 表头数据
     * @return
     */
    protected FieldManageBean toData(Map<Integer, String> rowData, Map<String, Integer> headMap) {
        FieldManageBean bean = new FieldManageBean();
        String number = rowData.get(headMap.get("number"));
        BizRequire.isFalse(StringUtils.isEmpty(number),
                () -> ResManager.loadKDString("编码为空，或不是文本内容。", "FieldManageExcelImportHandler_3", "epm-epbs-formplugin"));
        BizRequire.isFalse(StringUtils.containsAny(number, "\r", "\n", " "),
                () -> ResManager.loadKDString("请重新输入编码，避免使用换行符或空格。", "FieldManageExcelImportHandler_4",
                        "epm-epbs-formplugin"));
        // Numbers are limited to 25 characters with no spaces or line breaks. checkFieldNumber
        // applies the model's further number rules after these checks.
        BizRequire.isFalse(number.length() > 25,
                () -> ResManager.loadKDString("编码过长，最大可输入25个字符。", "FieldManageExcelImportHandler_5", "epm-epbs-formplugin"));
        BizModelServiceHelper.checkFieldNumber(true, number);
        bean.setNumber(number);
        // 名称
        String name = rowData.get(headMap.get("name"));
        BizRequire.isFalse(StringUtils.isEmpty(name),
                () -> ResManager.loadKDString("名称为空，或不是文本内容。", "FieldManageExcelImportHandler_6", "epm-epbs-formplugin"));
        BizRequire.isFalse(StringUtils.containsAny(name, "\r", "\n"),
                () -> ResManager.loadKDString("名称存在换行符。", "FieldManageExcelImportHandler_7", "epm-epbs-formplugin"));
        BizRequire
                .isTrue(
                        MetaUtils.verifyMetaLength(getContext().getMainEntityType(),
                                "name", name),
                        () -> ResManager.loadKDString("名称过长。", "FieldManageExcelImportHandler_8", "epm-epbs-formplugin"));
        bean.setName(new LocaleString(name));

        // 说明
        String description = rowData.get(headMap.get("description"));
        BizRequire.isFalse(StringUtils.containsAny(description, "\r", "\n"),
                () -> ResManager.loadKDString("说明存在换行符。", "FieldManageExcelImportHandler_9", "epm-epbs-formplugin"));
        BizRequire
                .isTrue(MetaUtils.verifyMetaLength(
                        getContext().getMainEntityType(),
                        "description", description),
                        () -> ResManager.loadKDString("说明过长。", "FieldManageExcelImportHandler_10",
                                "epm-epbs-formplugin"));
        bean.setDescription(new LocaleString(description));

        // 字段类型
        ModelFieldDataTypeEnum dataTypeEnum = transDataType(rowData.get(headMap.get("datatype")));
        bean.setDataType(dataTypeEnum);
        if (dataTypeEnum == ModelFieldDataTypeEnum.DIMENSION) {
            // 维度编码
            String dimNumber = rowData.get(headMap.get(FieldManageService.DIM_KEY));
            BizRequire.isFalse(StringUtils.isEmpty(dimNumber),
                    () -> ResManager.loadKDString("维度编码为空，或不是文本内容。", "FieldManageExcelImportHandler_11",
                            "epm-epbs-formplugin"));
            // 获取维度
            DimensionBean dimension = modelCache.getDimension(dimNumber);
            bean.setRefId(dimension.getId());
            String viewNumbers = rowData.get(headMap.get(FieldManageService.DIM_VIEWS_KEY));
            if (StringUtils.isEmpty(viewNumbers)) {
                // With no views given, the field gets only the dimension's default view.
                bean.setViewIds(Collections.singletonList(modelCache.getDefaultView(dimension.getId()).getId()));
            } else {
                // View numbers are split on commas and resolved within the chosen dimension.
                // Duplicates are dropped while keeping first-seen order, so "A,B,A" gives the ids
                // of A and B. Entries are not trimmed, so "A, B" looks up " B".
                List<Long> viewIds = Arrays.stream(viewNumbers.split(","))
                        .map(e -> modelCache.getView(dimension.getId(), e).getId())
                        .distinct().collect(Collectors.toList());
                bean.setViewIds(viewIds);
            }

        } else if (dataTypeEnum == ModelFieldDataTypeEnum.ENUMTP) {
            String enumNumber = rowData.get(headMap.get(FieldManageService.ENUM_KEY));
            BizRequire.isFalse(StringUtils.isEmpty(enumNumber),
                    () -> ResManager.loadKDString("枚举为空，或不是文本内容。", "FieldManageExcelImportHandler_12",
                            "epm-epbs-formplugin"));

            Long enumId = getEnumId(enumNumber);
            BizRequire.isFalse(enumId == null,
                    () -> String.format(ResManager.loadKDString("枚举编码“%s”找不到对应的枚举。",
                            "FieldManageExcelImportHandler_15", "epm-epbs-formplugin"), enumNumber));
            bean.setRefId(enumId);
        } else if (dataTypeEnum == ModelFieldDataTypeEnum.STRING) {
            // 字段长度
            String fieldsize = rowData.get(headMap.get(FieldManageService.FIELD_SIZE_KEY));
            // An empty size leaves the bean's default. Otherwise the text must parse as an integer
            // within 1 to 2000: "12.5" gets the integer message and "2001" gets the range message.
            if (!StringUtils.isEmpty(fieldsize)) {
                try {
                    bean.setFieldSize(Integer.parseInt(fieldsize));
                } catch (NumberFormatException e) {
                    throw new KDBizException(ResManager.loadKDString("字段长度必须为整数类型", "FieldManageExcelImportHandler_13",
                            "epm-epbs-formplugin"));
                }
                BizRequire.isFalse(bean.getFieldSize() < 1 || bean.getFieldSize() > 2000,
                        () -> ResManager.loadKDString("字段长度的值范围：1,2000。", "FieldManageExcelImportHandler_14",
                                "epm-epbs-formplugin"));
            }
        }

        // 度量动态计算
        bean.setMetricDynamicCalc(
                transDynamicCalc(dataTypeEnum, rowData.get(headMap.get(FieldManageService.IS_METRIC_DYNAMIC_CALC_KEY))));
        // 必录
        bean.setMustInput(transBoolean(rowData.get(headMap.get(FieldManageService.IS_MUSTINPUT_KEY))));
        // 度量
        bean.setMetric(transBoolean(rowData.get(headMap.get(FieldManageService.IS_METRIC_KEY))));
        // 动态计算
        bean.setDynamicCalc(transBoolean(rowData.get(headMap.get(FieldManageService.IS_DYNAMIC_CALC_KEY))));
        // 添加模型
        bean.setModelId(getContext().getModelId());
        // Every imported field is saved with create type "0" and as enabled.
        bean.setCreateType("0");
        bean.setEnable(true);
        return bean;
    }

    protected Long getEnumId(String enumNumber) {
        // The number-to-id map is built on first use and kept in ThreadCache under "enum_id_map",
        // so later rows on the same thread reuse it. An unknown number returns null, which toData
        // reports. toMap throws IllegalStateException if two enums share a number.
        return ((Map<String, Long>) ThreadCache.get("enum_id_map", () -> {
            return new EnumFactory().getEnumNumberAndNameList(getContext().getModelId())
                    .stream()
                    .collect(Collectors.toMap(e -> e.getString("number"), e -> e.getLong("id")));
        })).get(enumNumber);

    }

    /**
     * Non-greedy group capturing the text inside the first pair of parentheses.
     */
    Pattern pattern = Pattern.compile("\\((.*?)\\)");

    // 处理字段类型格式："文本型 (STRING)" 的格式
    private ModelFieldDataTypeEnum transDataType(String data) {
        // Text like "X (STRING)" yields the group "STRING", which is compared with each enum code.
        // A null cell, text without parentheses, or an unmatched code all fall back to DIMENSION.
        if (data == null) {
            return ModelFieldDataTypeEnum.DIMENSION;
        }
        Matcher matcher = pattern.matcher(data);
        if (matcher.find()) {
            String group = matcher.group(1);
            for (ModelFieldDataTypeEnum typeEnum : ModelFieldDataTypeEnum.values()) {
                if (typeEnum.getCode()
                        .equals(group)) {
                    return typeEnum;
                }
            }
        }
        return ModelFieldDataTypeEnum.DIMENSION;
    }

    // 度量动态计算只针对支持度量动态计算的字段类型
    private boolean transDynamicCalc(ModelFieldDataTypeEnum dataTypeEnum, String data) {
        // Data types that do not support metric dynamic calculation always get false, whatever the
        // cell holds.
        if (dataTypeEnum.isSupportMetricDynamicCalc()) {
            if (data == null) {
                return true;
            } else {
                return transBoolean(data);
            }
        }
        return false;
    }

    private boolean transBoolean(String data) {
        if (data == null) {
            return false;
        }
        // A flag is true only when the cell text contains "(1)". Any other text, including an
        // empty cell, reads as false.
        return data.contains("(1)");
    }

}
