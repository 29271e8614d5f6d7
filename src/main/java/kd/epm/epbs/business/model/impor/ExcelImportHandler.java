package kd.epm.epbs.business.model.impor;

import java.util.List;

import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.valid.ValidResult;

/**
 * Turns the rows of each workbook into data, recording each bad row in that workbook's result; saves only when every
 * workbook is free of errors.
 */
public abstract class ExcelImportHandler<C extends ImportContext<T>, T> {
    private final C context;

    public ExcelImportHandler(C context) {
        this.context = context;
    }

    public C getContext() {
        return context;
    }

    public void execute(List<WorkBookData> workBookDataList) {
        List<T> data = context.getExcelDataList();
        boolean ok = true;
        for (WorkBookData workBookData : workBookDataList) {
            ValidResult<String> workValid = workBookData.getValidResult();
            data = transDataList(workBookData, workValid);
            ok = ok && workValid.isOk();
        }
        if (ok && !data.isEmpty()) {
            save(data);
        }
    }

    protected abstract List<T> transDataList(WorkBookData workBookData, ValidResult<String> workValid);

    public abstract void save(List<T> data);
}
