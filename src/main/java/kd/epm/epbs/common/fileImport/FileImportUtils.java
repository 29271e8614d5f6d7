/*
 * Builds an import template workbook from one ImportEntity held for the life of the instance.
 * createImportTemplate makes a fresh streamed workbook and fills one sheet starting at column 0.
 * createImportSheetIndex can also be called directly to add a sheet whose columns start further
 * right. saveFileAsUrl then uploads the result through POIUtils and turns its IOException into a
 * business exception.
 */
package kd.epm.epbs.common.fileImport;

import java.io.IOException;
import java.util.Map;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;

/**
 * Writes an import template sheet: the title, the hidden row of column keys, the column titles, their notes and the
 * dropdown lists of the data rows.
 */
public class FileImportUtils {
    private final ImportEntity importEntity;

    private FileImportUtils(ImportEntity importEntity) {
        this.importEntity = importEntity;
    }

    public static FileImportUtils getInstance(ImportEntity importEntity) {
        return new FileImportUtils(importEntity);
    }

    public SXSSFWorkbook createImportTemplate() {
        SXSSFWorkbook workbook = new SXSSFWorkbook();
        createImportSheetIndex(workbook, 0);
        return workbook;
    }

    public void createImportSheetIndex(SXSSFWorkbook workbook, int colBeginIndex) {
        // The template name is made legal as a sheet name, and POI rejects a second sheet of the
        // same name in one workbook.
        SXSSFSheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(importEntity.getTemplateName()));
        int headerRowIndex = importEntity.getHeaderRowIndex();
        // The template title goes in row 0 at the starting column, whatever headerRowIndex is.
        setCellStringValue(getCell(getRow(sheet, 0), colBeginIndex), importEntity.getTemplateName());
        // Column keys sit one row above the titles in a row hidden by zero height. With
        // headerRowIndex 2, the keys go in row 1, titles in row 2, notes in row 3, and validated
        // data rows start at row 4.
        Row keyRow = getRow(sheet, headerRowIndex - 1);
        keyRow.setZeroHeight(true);
        Row titleRow = getRow(sheet, headerRowIndex);
        Row noteRow = getRow(sheet, headerRowIndex + 1);
        DataValidationHelper helper = sheet.getDataValidationHelper();
        // Dropdowns reach the last row an .xlsx sheet allows, so every data row gets the list.
        int lastRow = SpreadsheetVersion.EXCEL2007.getLastRowIndex();
        for (Map.Entry<String, Header> entry : importEntity.getSheetHeaderMap().entrySet()) {
            // Header keys must be numeric strings, or parseInt throws. The parsed position both
            // shifts the column and picks the dropdown list: key "3" with colBeginIndex 2 writes
            // column 5 and uses list 3.
            int index = Integer.parseInt(entry.getKey());
            int col = index + colBeginIndex;
            Header header = entry.getValue();
            setCellStringValue(getCell(keyRow, col), header.getColumnNum());
            setCellStringValue(getCell(titleRow, col), header.getName());
            setCellStringValue(getCell(noteRow, col), header.getComment());
            String[] options = importEntity.getComboBoxList().get(index);
            // Columns with no entry in the dropdown map get no validation.
            if (options != null) {
                // Validation starts two rows below the titles, which skips the note row.
                CellRangeAddressList range = new CellRangeAddressList(headerRowIndex + 2, lastRow, col, col);
                sheet.addValidationData(helper.createValidation(helper.createExplicitListConstraint(options), range));
            }
        }
    }

    public Row getRow(Sheet sheet, int rowIndex) {
        return POIUtils.getRow(sheet, rowIndex);
    }

    public Cell getCell(Row row, int colIndex) {
        return POIUtils.getCell(row, colIndex);
    }

    public void setCellStringValue(Cell cell, String value) {
        cell.setCellValue(value);
    }

    public String saveFileAsUrl(SXSSFWorkbook workbook, String fileName) {
        try {
            return POIUtils.writeFile(workbook, fileName);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
