/*
 * Apache POI helpers for writing streamed workbooks to the file service, sending a file to the
 * client as a download, styling error cells and fetching rows and cells. The export path runs
 * writeFile, which serializes and closes the workbook and returns the result of the upload.
 * downloadFile then passes that result to the client as a download action. The row and cell
 * getters create whatever is missing, so callers never get null.
 */
package kd.epm.epbs.common.excelimport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

public class POIUtils {

    public static String writeFile(SXSSFWorkbook workbook, String fileName) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The write must come before dispose and close, because dispose deletes the temporary
            // files SXSSF streams rows into, and the workbook can no longer be written after that.
            workbook.write(out);
            workbook.dispose();
            workbook.close();
            // The .xlsx extension is added here, so callers pass a bare name.
            return FileService.upload(fileName + ".xlsx", out.toByteArray());
        }
    }

    public static void downloadFile(IFormView view, String url) {
        view.getService(IClientViewProxy.class).addAction("download", url);
    }

    public static void downloadFile(IFormView view, SXSSFWorkbook workbook) {
        try {
            downloadFile(view, writeFile(workbook, ResManager.loadKDString("导入错误信息", "POIUtils_0", "epm-epbs-common", new Object[0])));
        } catch (IOException e) {
            // Wraps the checked IOException so form code sees a business exception with the same
            // message.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Each call adds a new font and a new cell style to the workbook.
     */
    public static CellStyle getErrorStyle(Workbook workbook) {
        Font font = workbook.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        CellStyle style = workbook.createCellStyle();
        style.setFont(font);
        return style;
    }

    public static Cell getCell(Sheet sheet, int rowIndex, int colIndex) {
        return getCell(getRow(sheet, rowIndex), colIndex);
    }

    public static Row getRow(Sheet sheet, int rowIndex) {
        // Get-or-create: an existing row is returned with its content, and a missing one is
        // created empty; cells below follow the same rule.
        Row row = sheet.getRow(rowIndex);
        return row == null ? sheet.createRow(rowIndex) : row;
    }

    public static Cell getCell(Row row, int colIndex) {
        Cell cell = row.getCell(colIndex);
        return cell == null ? row.createCell(colIndex) : cell;
    }

    public static class POIConfig {
        private final Map<Integer, SheetConfig> sheetConfigs = new HashMap<>(4);

        public SheetConfig getSheetConfig(int sheetIndex) {
            // The config for each sheet index is created on first request and the same object is
            // returned afterwards.
            return sheetConfigs.computeIfAbsent(sheetIndex, k -> new SheetConfig());
        }
    }

    public static class SheetConfig {
        public int COPY_ColBeginIndex;
    }
}
