/*
 * Exports the model's field records, excluding the base-data type, into an Excel workbook that
 * uses the same column layout as the field import template. downloadExcel builds the template
 * through FieldManageImportContext and FileImportUtils and loads the records with getHistoryData.
 * It then fills one row per record, asking formatRowCellValue for the text of every template
 * header. The file is written with POIUtils, authorized through DownFileUtil and handed to the
 * form view for download. Any failure is logged and rethrown as KDBizException.
 */
package kd.epm.epbs.formplugin.model.field;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.model.field.entity.FieldManageBean;
import kd.epm.epbs.business.model.field.service.FieldManageService;
import kd.epm.epbs.business.model.impor.ImportContext;
import kd.epm.epbs.common.enums.model.ModelFieldDataTypeEnum;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.fileImport.FileImportUtils;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;
import kd.epm.epbs.common.model.bean.EnumFactory;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DownFileUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class FieldManageExcelExportHelper {

	private static final Log log = LogFactory.getLog(FieldManageExcelExportHelper.class);

	/**
	 * The filter always restricts to the given model and excludes the BASEDATA data type. The id
	 * restriction is added only when pkIds has elements, so a null or empty collection exports
	 * every remaining field of the model.
	 */
	protected static Map<Object, DynamicObject> getHistoryData(Long modelId, Collection<Long> pkIds) {
		QFilter qFilter = new QFilter("model_id", "=", modelId);
		if (CollectionUtils.isNotEmpty(pkIds)) {
			qFilter.and("id", "in", pkIds);
		}
		qFilter.and(FieldManageService.DATATYPE_KEY, "<>", ModelFieldDataTypeEnum.BASEDATA.getCode());
		return new FieldManageService(modelId).getDynamicObjectMap(qFilter);
	}

	/**
	 * 获取枚举项
	 * 
	 * @param modelId
	 * @return
	 */
	protected static Map<Long, String> getEnumMap(Long modelId) {
		// Maps enum id to its number, not its name, which is the text the import side looks up.
		// Collectors.toMap throws IllegalStateException if two entries share an id. This is called
		// for every enum cell, so the enum list is queried once per such cell.
		return new EnumFactory().getEnumNumberAndNameList(modelId)
				.stream()
				.collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getString("number")));
	}

	public static void downloadExcel(IFormView formView, long modelId, Collection<Long> pkIds) {
		try {
			EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
			FieldManageImportContext context = new FieldManageImportContext(modelId);
			ImportEntity importEntity = context.getTemplateData(false);
			FileImportUtils fileImportUtils = FileImportUtils.getInstance(importEntity);
			SXSSFWorkbook workbook = fileImportUtils.createImportTemplate();
			SXSSFSheet sheet = workbook.getSheetAt(0);
			// 填充业务数据
			Map<Object, DynamicObject> map = getHistoryData(modelId, pkIds);
			if (map.isEmpty()) {
				throw new KDBizException(ResManager.loadKDString("没有符合条件的数据导出。", "FieldManageExcelExportHelper_1",
						"epm-epbs-formplugin"));
			}
			// The first data row sits two rows below the header row index, so with
			// getHeaderRowIndex() returning 2, rows are written from index 4 on.
			int rowIndex = getHeaderRowIndex() + 2;
			for (DynamicObject dynamicObject : map.values()) {
				Row row = fileImportUtils.getRow(sheet, rowIndex++);
				FieldManageBean bean = FieldManageService.fromDynamicObject(dynamicObject);
				for (Map.Entry<String, Header> headerEntry : importEntity.getSheetHeaderMap().entrySet()) {
					String key = headerEntry.getKey();
					Header header = headerEntry.getValue();
					String columnNum = header.getColumnNum();
					// Header map keys are column indexes stored as strings. A non-numeric key
					// throws NumberFormatException, which the outer catch turns into a
					// KDBizException.
					Cell cell = fileImportUtils.getCell(row, Integer.parseInt(key));
					fileImportUtils.setCellStringValue(cell,
							formatRowCellValue(modelCache, columnNum, bean, dynamicObject));
				}
				// SXSSF streams rows. Whenever the already incremented rowIndex is a multiple of
				// 1000, flushRows(1000) writes older rows to disk and keeps only the newest 1000
				// in memory.
				if (rowIndex % 1000 == 0) {
					sheet.flushRows(1000);
				}
			}

			try {
				String fileUrl = POIUtils.writeFile(workbook, importEntity.getTemplateName());
				DownFileUtil.authorizedDownLoadFileUrl(fileUrl, modelId, modelCache.getModel().getSrcAppNum(),
						context.getMainEntityType().getName(), "47150e89000000ac");

				// The browser download is triggered only when writeFile returned a non-empty URL.
				if (StringUtils.isNotEmpty(fileUrl)) {
					POIUtils.downloadFile(formView, fileUrl);
				}
			} catch (IOException ex) {
				log.error(ex);
				throw new KDBizException(ex.getMessage());
			}
		} catch (Throwable ex) {
			log.error(ex);
			throw new KDBizException(ex.getMessage());
		}
	}

	/**
	 * 将对象转为String，作为excel的值
	 * 
	 * @param columnNum
	 * @param bean
	 * @param dynamicObject
	 * @return
	 */
	protected static String formatRowCellValue(EpbsModelCache modelCache, String columnNum, FieldManageBean bean,
			DynamicObject dynamicObject) {
		// Chooses the cell text by column key. View ids are turned into view numbers joined by
		// commas, for example "V1,V2". A dimension or enum id of 0 means none and gives an empty
		// cell. Any exception, such as a missing view in the cache, is logged and yields an empty
		// cell, so one bad reference does not stop the export.
		try {
			if (FieldManageService.DIM_VIEWS_KEY.equals(columnNum)) {
				List<Long> viewIds = bean.getViewIds();
				return viewIds.stream()
						.map(e -> modelCache.getViewById(e)
								.getNumber())
						.collect(Collectors.joining(","));
			} else if (FieldManageService.DIM_KEY.equals(columnNum)) {
				if (bean.getDimensionId() != 0L) {
					return modelCache.getDimensionById(bean.getDimensionId())
							.getNumber();
				} else {
					return "";
				}
			} else if (FieldManageService.ENUM_KEY.equals(columnNum)) {
				if (bean.getEnumId() != 0L) {
					return getEnumMap(modelCache.getModel()
							.getId()).getOrDefault(bean.getEnumId(), "");
				} else {
					return "";
				}
			} else if (FieldManageService.DATATYPE_KEY.equals(columnNum)) {
				return FieldManageImportContext.formatDataType(bean.getDataType());
			} else if (FieldManageService.IS_DYNAMIC_CALC_KEY.contains(columnNum)
					|| FieldManageService.IS_METRIC_KEY.equals(columnNum)
					|| FieldManageService.IS_MUSTINPUT_KEY.contains(columnNum)
					|| FieldManageService.IS_METRIC_DYNAMIC_CALC_KEY.contains(columnNum)) {
				return FieldManageService.getPropBoolean(columnNum, bean) ? ImportContext.formatInputYes()
						: ImportContext.formatInputNo();
			} else {
				return getShowValue(dynamicObject, columnNum);
			}
		} catch (Exception e) {
			log.error(e);
			return "";
		}
	}

	/**
	 * Fallback for plain columns: the record's own property named by the column key, read as a
	 * string.
	 */
	private static String getShowValue(DynamicObject dynamicObject, String columnNum) {
		return dynamicObject.getString(columnNum);
	}

	/**
	 * 获取标题所在行
	 * 
	 * @return
	 */
	protected static int getHeaderRowIndex() {
		// Fixed header row index, used by downloadExcel to place the first data row at index 4.
		return 2;
	}
}
