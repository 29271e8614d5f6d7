package kd.epm.epbs.business.model.field.service;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.field.entity.FieldManageBean;

/**
 * The save that the background job runs for a field that biz models refer to.
 */
public class FieldManageSyncSaveAction implements Serializable {
    private static final long serialVersionUID = 1L;
    private final FieldManageBean bean;

    public FieldManageSyncSaveAction(DynamicObject field) {
        this.bean = FieldManageService.fromDynamicObject(field);
    }

    public long execute(long modelId) {
        new FieldManageService(modelId).saveAndSyncRef(bean);
        return bean.getId();
    }
}
