package kd.epm.epbs.common.fileImport.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * What an import template holds: columns by position ("0", "1", ...), dropdown lists by column, the file name and the
 * row of the titles.
 */
public class ImportEntity {
    private final Map<String, Header> sheetHeaderMap;
    private final Map<Integer, String[]> comboBoxList = new HashMap<>(8);
    private final String templateName;
    private final int headerRowIndex;

    public ImportEntity(Map<String, Header> sheetHeaderMap, String templateName, int headerRowIndex) {
        this.sheetHeaderMap = sheetHeaderMap;
        this.templateName = templateName;
        this.headerRowIndex = headerRowIndex;
    }

    public Map<String, Header> getSheetHeaderMap() {
        return sheetHeaderMap;
    }

    public Map<Integer, String[]> getComboBoxList() {
        return comboBoxList;
    }

    public String getTemplateName() {
        return templateName;
    }

    public int getHeaderRowIndex() {
        return headerRowIndex;
    }
}
