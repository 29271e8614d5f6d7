package kd.epm.epbs.common.model;

import kd.bos.form.IFormView;

public interface IMetaDataEntity {

    /**
     * The suite's apps share one set of entities, so the number names the entity in every app.
     */
    default String getMetaDataEntity(IFormView view, String number) {
        return number;
    }
}
