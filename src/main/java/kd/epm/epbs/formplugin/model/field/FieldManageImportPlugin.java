/*
 * Runs the model-field import dialog: it hides the new-and-cover option, preselects import as new,
 * and builds the Excel handler from a field import context for the current model. After a
 * successful import it writes a success entry to the operation log.
 */
package kd.epm.epbs.formplugin.model.field;

import java.util.EventObject;

import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.enums.ImportEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.formplugin.model.importplugin.BaseImportBasePlugin;

public class FieldManageImportPlugin extends BaseImportBasePlugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(false, new String[]{"newandcover"});
        this.getModel().setValue("radiogroupfield", ImportEnum.IMPORTTYPE_NEW.getIndex());
    }

    @Override
    protected ExcelImportHandler getExcelImportHandler() {
        FieldManageImportContext importContext = new FieldManageImportContext(this.getModelId());
        // Uses ADD when isAddNew is true, otherwise ADD_AND_UPDATE.
        importContext.setOperationType(this.isAddNew() ? MemberOperEnum.ADD : MemberOperEnum.ADD_AND_UPDATE);
        return new FieldManageExcelImportHandler(importContext);
    }

    @Override
    protected void afterSuccess(ExcelImportHandler handle, ValidResult<String> valid) {
        super.afterSuccess(handle, valid);
        // The log entry records the import operation, success status and model id under this app
        // and entity.
        OperationLogUtil.writeLog(this.getBizAppId(), this.getBizEntityNumber(), OperationTypeEnum.IMPORT, OperationMsgUtil.getSucStatus(), this.getModelId());
    }
}
