/*
 * Workbook import state: the header entity and header map are fixed at construction, the row list
 * starts empty and callers fill it through getRows, and the check result starts as a fresh passing
 * result that may be replaced.
 */
package kd.epm.epbs.business.model.view.bean.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;

/**
 * One uploaded workbook: its data rows (column index to text), the header key to column index map, and its check result.
 */
public class WorkBookData {
    private final ImportEntity importHead;
    private final Map<String, Integer> headIndexMap;
    /**
     * Returned by getRows itself, so callers add rows straight into this list.
     */
    private final List<Map<Integer, String>> rows = new ArrayList<>(16);
    /**
     * The no-argument ValidResult is ok with no message until a check changes or replaces it.
     */
    private ValidResult<String> validResult = new ValidResult<>();

    public WorkBookData(ImportEntity importHead, Map<String, Integer> headIndexMap) {
        this.importHead = importHead;
        this.headIndexMap = headIndexMap;
    }

    public ImportEntity getImportHead() {
        return importHead;
    }

    public Map<String, Integer> getHeadIndexMap() {
        return headIndexMap;
    }

    public List<Map<Integer, String>> getRows() {
        return rows;
    }

    public ValidResult<String> getValidResult() {
        return validResult;
    }

    public void setValidResult(ValidResult<String> validResult) {
        this.validResult = validResult;
    }
}
