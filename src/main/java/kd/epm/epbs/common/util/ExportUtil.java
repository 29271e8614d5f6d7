/*
 * Builds the workbook in memory with one sheet named after the entity, then uploads the bytes
 * through FileService and returns what the upload returns. The header row and the data rows share
 * one column list, so column c holds the same field in every row.
 */
package kd.epm.epbs.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.fileservice.FileService;

/**
 * Writes an entity's rows into an xlsx file: one column per simple field, titled with its display name; a referenced
 * record is written as its number.
 */
public class ExportUtil {

    public static String export(DynamicObject[] dys, String routeAppId, String entityName, String filename) throws IOException {
        List<IDataEntityProperty> columns = new ArrayList<>(16);
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
            // Entry (collection) fields and the id are left out, and column order follows the
            // entity's property order.
            if (!(property instanceof EntryProp) && !"id".equals(property.getName())) {
                columns.add(property);
            }
        }
        // Both the workbook and the byte stream are closed when the method leaves, including on
        // failure.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet(entityName);
            Row header = sheet.createRow(0);
            for (int c = 0; c < columns.size(); c++) {
                header.createCell(c).setCellValue(columns.get(c).getDisplayName().toString());
            }
            for (int r = 0; r < dys.length; r++) {
                // Data starts one row below the header, so three records fill sheet rows 1 to 3.
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < columns.size(); c++) {
                    Object value = dys[r].get(columns.get(c).getName());
                    if (value instanceof DynamicObject) {
                        value = ((DynamicObject) value).get("number");
                    }
                    // Every cell is written as text, and null becomes an empty string.
                    row.createCell(c).setCellValue(value == null ? "" : value.toString());
                }
            }
            workbook.write(out);
            // The ".xlsx" extension is appended here, so filename is expected without it.
            return FileService.upload(filename + ".xlsx", out.toByteArray());
        }
    }
}
