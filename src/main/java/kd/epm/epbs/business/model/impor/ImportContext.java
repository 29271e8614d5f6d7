/*
 * Base for one kind of Excel import. Subclasses supply the template's default headers and name.
 * This class builds the template entity, maps header keys to columns, fills yes/no dropdowns and
 * reads uploaded xlsx files into WorkBookData rows. The excel data list is shared state that an
 * ExcelImportHandler starts from.
 */
package kd.epm.epbs.business.model.impor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;

/**
 * What one import knows: the template's columns, the rows read from the uploaded files and the rows accepted.
 * Template layout: the title in row 0, the column keys in the row above the titles, the notes below them, data after.
 */
public abstract class ImportContext<T> {
    /**
     * Created once per context and returned live by getExcelDataList, so rows that callers add
     * stay here.
     */
    private final List<T> excelDataList = new ArrayList<>(16);
    private MemberOperEnum operationType = MemberOperEnum.ADD;

    protected abstract Map<String, Header> getDefaultHeaderData();

    public abstract String getTemplateName();

    /**
     * Subclasses change the template by overriding createTemplateData; this method only delegates.
     */
    public ImportEntity getTemplateData(boolean isImport) {
        return createTemplateData(isImport);
    }

    protected ImportEntity createTemplateData(boolean isImport) {
        return new ImportEntity(getDefaultHeaderData(), getTemplateName(), getHeaderRowIndex());
    }

    public Map<String, Integer> getHeaderMap(ImportEntity importEntity) {
        Map<String, Integer> headerMap = new HashMap<>(16);
        // Maps each header's getColumnNum value to its column position, which is parsed from the
        // sheet header map's string key; for example, key "3" gives 3. A non-numeric key throws
        // NumberFormatException.
        importEntity.getSheetHeaderMap().forEach((index, header) -> headerMap.put(header.getColumnNum(), Integer.parseInt(index)));
        return headerMap;
    }

    public void inputYesAndNo(Map<Integer, String[]> comboBoxList, Map<String, Integer> headerMap, String key) {
        Integer index = headerMap.get(key);
        if (index != null) {
            // The option texts carry their codes: the yes option ends in "(1)" and the no option
            // in "(0)". A key missing from headerMap adds no dropdown.
            comboBoxList.put(index, new String[]{formatInputYes(), formatInputNo()});
        }
    }

    public static String formatInputYes() {
        return ResManager.loadKDString("是", "ImportContext_0", "epm-epbs-business", new Object[0]) + "(1)";
    }

    public static String formatInputNo() {
        return ResManager.loadKDString("否", "ImportContext_1", "epm-epbs-business", new Object[0]) + "(0)";
    }

    /**
     * Reads the first sheet of each xlsx file; an empty line gives an empty row so that row positions stay.
     */
    public List<WorkBookData> readExcelData(List<String> urls) {
        List<WorkBookData> books = new ArrayList<>(urls.size());
        DataFormatter formatter = new DataFormatter();
        // With the default header row index 2 (zero-based), column keys are read from row 1, row 2
        // holds the titles, row 3 the notes, and data starts at row 4.
        int headerRowIndex = getHeaderRowIndex();
        for (String url : urls) {
            try (InputStream in = FileService.getInputStream(url); XSSFWorkbook workbook = new XSSFWorkbook(in)) {
                Sheet sheet = workbook.getSheetAt(0);
                Map<String, Integer> headIndexMap = new HashMap<>(16);
                Row keyRow = sheet.getRow(headerRowIndex - 1);
                if (keyRow != null) {
                    // Maps the displayed text of each key cell to its column. A repeated key keeps
                    // the later column, and a missing key row leaves the map empty.
                    keyRow.forEach(cell -> headIndexMap.put(formatter.formatCellValue(cell), cell.getColumnIndex()));
                }
                WorkBookData book = new WorkBookData(getTemplateData(true), headIndexMap);
                // getLastRowNum is inclusive, hence the <=; a sheet with no rows past the notes
                // yields no data rows.
                for (int r = headerRowIndex + 2; r <= sheet.getLastRowNum(); r++) {
                    Map<Integer, String> data = new HashMap<>(16);
                    Row row = sheet.getRow(r);
                    if (row != null) {
                        for (Cell cell : row) {
                            // DataFormatter gives the text as Excel shows it. Blank cells are left
                            // out of the map, so a row of blanks becomes an empty map.
                            String value = formatter.formatCellValue(cell).trim();
                            if (!value.isEmpty()) {
                                data.put(cell.getColumnIndex(), value);
                            }
                        }
                    }
                    book.getRows().add(data);
                }
                books.add(book);
            } catch (IOException | RuntimeException e) {
                // Any failure, whether in the file service, the xlsx format or parsing, ends the
                // whole read with one message; books already read from earlier urls are discarded.
                throw new KDBizException(ResManager.loadKDString("文件读取失败，请上传xlsx格式的导入文件。", "ImportContext_2", "epm-epbs-business", new Object[0]));
            }
        }
        return books;
    }

    public List<T> getExcelDataList() {
        return excelDataList;
    }

    /**
     * Returns 10000 unless a subclass overrides it.
     */
    public int getLimit() {
        return 10000;
    }

    /**
     * readExcelData derives both the key row and the first data row from this value, so a subclass
     * that moves the header row shifts both with it.
     */
    public int getHeaderRowIndex() {
        return 2;
    }

    public void setOperationType(MemberOperEnum operationType) {
        this.operationType = operationType;
    }
}
