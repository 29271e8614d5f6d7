/*
 * Base for Excel import dialogs: it collects uploaded file URLs, runs the import, and reports
 * success or writes the errors back. upload and afterRemove keep the URLs as a JSON list under
 * page cache key "file_url". The OK button either runs the subclass's ExcelImportHandler in place
 * or, when isImportBySync returns true, opens a real-time job form whose close callback is handled
 * by importClose. Both paths end in afterDo, which closes the dialog on success or hands off to
 * downErrorFile. Subclasses supply the handler and may override the sync switch, the job builder
 * and beforeDownErrorFile.
 */
package kd.epm.epbs.formplugin.model.importplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.enums.ImportEnum;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.fileImport.FileImportUtils;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.CommonServiceHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public abstract class  BaseImportBasePlugin extends AbstractBaseListPlugin
		implements UploadListener {

	protected static Log log = LogFactory.getLog(BaseImportBasePlugin.class);
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnok", "btndownload");
		AttachmentPanel attach = this.getControl("attachmentpanelap");
		attach.addUploadListener(this);
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("btnok".equals(key)) {
			try {
				// Only KDBizException is turned into a tip; other exceptions escape the click
				// handler.
				$doImport();
			} catch (KDBizException e) {
				this.getView().showTipNotification(e.getMessage());
			}
		} else if ("btndownload".equals(key)) {
			downImportTemplate();
		}
	}

	/**
	 * Returning true routes imports through the job form, so an override must also return a
	 * builder from getRealTimeJobBuilder, whose default is null.
	 */
	protected boolean isImportBySync(){
		return false;
	}

	protected RealTimeJobBuilder getRealTimeJobBuilder() {
		return null;
	}

	protected void $doImport() {
		//同步 调实时任务框
		if(isImportBySync()){
			// The "1" flag marks a launched job; importClose acts only while the flag is set, and
			// its finally block always clears it.
			this.getView().getPageCache().put("syncDoImport","1");
			getRealTimeJobBuilder().addCustomParams("excelUrlList",getUrls())
					.showForm(this,new CloseCallBack(this,"syncDoImport"));
		}else{
			//not sync
			ExcelImportHandler handle = getExcelImportHandler();
			ValidResult<String> valid = new ValidResult<>();
			// getUrls throws when nothing is uploaded, and a read failure here is outside the try,
			// so in both cases afterDo is not reached.
			List<WorkBookData> workBookDataList = handle.getContext().readExcelData(getUrls());
			try {
				// Any Throwable becomes a failed ValidResult holding its message, or the stack
				// trace if the message is empty; afterDo then decides the outcome.
				handle.execute(workBookDataList);
			} catch (Throwable ex) {
				if(StringUtils.isNotEmpty(ex.getMessage())){
					valid = new ValidResult<>(ex.getMessage());
				}else{
					valid = new ValidResult<>(CommonServiceHelper.getStackTraceStr(ex));
				}
				log.error(CommonServiceHelper.getStackTraceStr(ex));
			} finally {
				afterDo(handle,workBookDataList,valid);
				workBookDataList.clear();
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if("syncDoImport".equals(actionId)){
			importClose(closedCallBackEvent);
		}
	}

	protected void importClose(ClosedCallBackEvent closedCallBackEvent) {
		if("1".equals(this.getView().getPageCache().get("syncDoImport"))){
			Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
			try {
				// An unfinished task raises a KDBizException that the catch below shows as a tip.
				if(!Objects.equals(returnData.get("taskend"),"true")){
					throw new KDBizException(ResManager.loadKDString("数据导入中，请稍后查看。", "BaseImportBasePlugin_2", "epm-epbs-formplugin", new Object[0]));
				}
				ValidResult<String> valid = new ValidResult<>();

				Map<String, Object> resultData = (Map<String, Object>) RealTimeJobBuilder.getResultData(returnData);
				// "error" produces a failed result, otherwise "tip" produces a successful result
				// carrying the tip text. A null result map shows nothing, and only the flag is
				// cleared.
				if (resultData != null) {
					if(resultData.get("error")!=null){
						valid = new ValidResult<>((String)resultData.get("error"));
					}else if(resultData.get("tip")!=null){
						valid = new ValidResult<>(true,(String)resultData.get("tip"));
					}
					ExcelImportHandler<?,?> excelImportHandler = getExcelImportHandler();
					String validResultMapStr = (String) resultData.get("validResultMap");
					Map<Integer, ValidResult<String>> validResultMap = new HashMap<>(1);
					if(validResultMapStr!=null) {
						// The job returns its per-workbook results serialized, keyed by workbook
						// index.
						validResultMap = (Map<Integer, ValidResult<String>>)ObjectSerialUtil.deSerializedBytes(validResultMapStr);
					}

					// The Excel files are read again only when some non-null result failed, and
					// results are matched to workbooks by position; an index with no result gets a
					// default ValidResult. Without errors the list stays empty, and afterDo
					// decides on the overall result alone.
					boolean isHaveError = validResultMap.entrySet().stream().filter(kv -> kv.getValue() != null).anyMatch(e -> !e.getValue().isOk());
					List<WorkBookData> excelDataList = new ArrayList<>(10);
					if (isHaveError) {
						excelDataList = excelImportHandler.getContext().readExcelData(getUrls());
						for (int i = 0; i < excelDataList.size(); i++) {
							ValidResult<String> validResult = validResultMap.get(i) == null ? new ValidResult<>() : validResultMap.get(i);
							excelDataList.get(i).setValidResult(validResult);
						}
					}
					afterDo(excelImportHandler, excelDataList, valid);
					excelDataList.clear();
				}
			} catch (Exception e) {
				this.getView().showTipNotification(e.getMessage());
			} finally {
				this.getView().getPageCache().remove("syncDoImport");
			}
		}
	}

	protected abstract ExcelImportHandler getExcelImportHandler();

	/**
	 * Throws a KDBizException asking for an upload when "file_url" is absent or empty.
	 */
	protected List<String> getUrls(){
		String fileUrl = this.getPageCache().get("file_url");
		if(StringUtils.isEmpty(fileUrl)){
			throw new KDBizException(ResManager.loadKDString("请上传导入文件。", "DimMemImportBasePlugin_10", "epm-epbs-formplugin", new Object[0]));
		}
		return SerializationUtils.fromJsonString(fileUrl, List.class);
	}

	protected void afterDo(ExcelImportHandler handle,List<WorkBookData> workBookDataList,ValidResult<String> valid){
		// The import succeeds only if the overall result and every workbook's result are ok; for
		// example, ok overall with workbooks [ok, failed] gives false and leads to downErrorFile.
		boolean result = valid.isOk();
		if(CollectionUtils.isNotEmpty(workBookDataList)) {
			for(WorkBookData workBookData : workBookDataList) {
				ValidResult<String> validResult = workBookData.getValidResult();
				result = result && validResult.isOk();
			}
		}
		if(result){
			afterSuccess(handle,valid);
		}else{
			downErrorFile(workBookDataList,valid);
		}
	}

	protected void afterSuccess(ExcelImportHandler handle,ValidResult<String> valid){
		// The notice goes to the parent view because this dialog closes on the next line.
		this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("导入成功。", "DimMemImportBasePlugin_3", "epm-epbs-formplugin", new Object[0]));
		this.getView().close();
	}
	protected void downImportTemplate() {
		ImportEntity importEntity = getExcelImportHandler().getContext().getTemplateData(true);
		FileImportUtils instance = FileImportUtils.getInstance(importEntity);
		// The template is built from the handler context, saved as a file URL and downloaded only
		// when a URL comes back.
		String url = instance.saveFileAsUrl(instance.createImportTemplate(), importEntity.getTemplateName());
		if (StringUtils.isNotEmpty(url)) {
			POIUtils.downloadFile(this.getView(), url);
		}
	}

	protected void downErrorFile(List<WorkBookData> workBookDataList,ValidResult<String> valid){
		// A failed overall result throws its message without a file. Otherwise one error workbook
		// is built and downloaded for each workbook data.
		if (valid.isOk()) {
			if (CollectionUtils.isEmpty(workBookDataList)) {
				return;
			}
			try {
				for (WorkBookData workBookData : workBookDataList) {
					List<Map<Integer, String>> rows = workBookData.getRows();
					ValidResult<String> _valid = workBookData.getValidResult();
					// 超过5万行时直接展示具体错误，不生成错误文件
					if (!_valid.isOk() && rows.size() > 50000) {
						Map<String, String> validResultMap = _valid.getValidResultMap();
						List<String> errMsg = new ArrayList<>(validResultMap.size());
						for(Map.Entry<String, String> entry : validResultMap.entrySet()) {
							errMsg.add(String.format(ResManager.loadKDString("第%1$s行：%2$s", "DimMemImportBasePlugin_11", "epm-epbs-formplugin", new Object[0]), Integer.parseInt(entry.getKey())+1,entry.getValue()));
						}
						this.getView().showMessage(String.join(" ", errMsg));
						return;
					}
					FileImportUtils fileImportUtils = FileImportUtils.getInstance(workBookData.getImportHead());
					// 新建一个excel
					SXSSFWorkbook errorBook = new SXSSFWorkbook();
					fileImportUtils.createImportSheetIndex(errorBook, 1);
					SXSSFSheet sheet = errorBook.getSheetAt(0);
					CellStyle errorStyle = POIUtils.getErrorStyle(errorBook);
					POIUtils.POIConfig config = new POIUtils.POIConfig();
					config.getSheetConfig(0).COPY_ColBeginIndex = 1;
					String errMsg = valid.getErrMsg();
					String errMsg1 = _valid.getErrMsg();
					// Overall and workbook messages are concatenated into the cell at row 2,
					// column 0.
					if (StringUtils.isNotEmpty(errMsg) || StringUtils.isNotEmpty(errMsg1)) {
						Cell errorCell = POIUtils.getCell(sheet, 2, 0);
						if (errorCell != null) {
							errorCell.setCellStyle(errorStyle);
							errorCell.setCellValue((errMsg != null ? errMsg : "") + (errMsg1 != null ? errMsg1 : ""));
						}
					}
					// 获取错误信息
					Map<String, String> validResultMap = _valid.getValidResultMap();

					int headerRowIndex = getExcelImportHandler().getContext().getHeaderRowIndex();
					for (int i = 0; i < rows.size(); i++) {
						Map<Integer, String> rowData = rows.get(i);
						// Example: with header row index 3, the first data row (i = 0) goes to
						// sheet row 5. Data cells are shifted one column right (key + 1), leaving
						// column 0 for errors.
						int rowIndex = i + headerRowIndex + 2;
						Row row = fileImportUtils.getRow(sheet, rowIndex);
						for (Map.Entry<Integer, String> data : rowData.entrySet()) {
							Cell cell = fileImportUtils.getCell(row, data.getKey() + 1);
							fileImportUtils.setCellStringValue(cell, data.getValue());
						}
						// 写入行数据的同时记录该行错误
						if (!_valid.isOk()) {
							// Errors are looked up by this sheet row index as a string, so the
							// handler's result map must use the same row numbering.
							String value = validResultMap.get(String.valueOf(rowIndex));
							if (value != null) {
								Cell errorCell = POIUtils.getCell(sheet, rowIndex, 0);
								errorCell.setCellStyle(errorStyle);
								errorCell.setCellValue(value);
							}
						}
						// 每1000行刷出已写入的行，避免内存溢出
						if (i != 0 && i % 1000 == 0) {
							sheet.flushRows(1000);
						}
					}
					this.getView().showTipNotification(ResManager.loadKDString("导入数据存在错误，请查看详情。", "DimMemImportBasePlugin_4", "epm-epbs-formplugin", new Object[0]));
					beforeDownErrorFile(errorBook,workBookData.getImportHead());
					POIUtils.downloadFile(this.getView(), errorBook);
				}
			} catch (Throwable ex) {
				log.error(ex);
				// Any failure while building the file is logged and rethrown as a KDBizException
				// with the original message.
				throw new KDBizException(ex.getMessage());
			}
		} else {
			throw new KDBizException(valid.getErrMsg());
		}
	}
	//下载错误文件前由子类按导入头调整工作簿
	protected void beforeDownErrorFile(SXSSFWorkbook errorBook,ImportEntity importEntity) {}

	@Override
	public void upload(UploadEvent evt) {
		UploadListener.super.upload(evt);
		// New URLs are appended to any list already cached, without removing duplicates; the cache
		// is written only when the list is non-empty.
		String file_url = this.getPageCache().get("file_url");
		List<String> urls = null;
		if(file_url == null) {
			urls = new ArrayList<>(10);
		}else {
			urls = SerializationUtils.fromJsonString(file_url, List.class);
		}
		for (Object url : evt.getUrls()) {
			urls.add((String) ((Map<?, ?>) url).get("url"));
		}

		if(!urls.isEmpty()) {
			this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
		}
	}

	public void afterRemove(UploadEvent evt) {
		String file_url = this.getPageCache().get("file_url");
		if(file_url == null) {
			return;
		}
		List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);

		Object[] objects = evt.getUrls();
		for (Object object : objects) {
			String url = (String) ((Map<?, ?>) object).get("url");
			// List.remove drops only the first matching URL; an emptied list leaves no "file_url" behind.
			urls.remove(url);
		}
		if (urls.isEmpty()) {
			this.getPageCache().remove("file_url");
		} else {
			this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
		}
	}

	
	protected boolean isAddNew() {
		// Both mode checks compare the "radiogroupfield" radio value with an ImportEnum index, so
		// at most one of them is true for a given value.
		return ImportEnum.IMPORTTYPE_NEW.getIndex().equals(this.getModel().getValue("radiogroupfield"));
	}
	
	protected boolean isAddAndUpdate() {
		return ImportEnum.IMPORTTYPE_ADDANDUPADTA.getIndex().equals(this.getModel().getValue("radiogroupfield"));
	}
	
}
