/*
 * Default access checks run before a form opens: a license check, plus model-admin validation
 * delegated to ModelAdminAssignHelper.
 */
package kd.epm.epbs.formplugin;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.epm.epbs.formplugin.permission.admin.ModelAdminAssignHelper;

public interface ICheckAccessFunction extends EpbsBaseFunction {

    default void preOpenFormCheckAccess(PreOpenFormEventArgs e) {
        licenseCheck(e);
    }

    default boolean validateModelAdmin(PreOpenFormEventArgs e) {
        return ModelAdminAssignHelper.validateModelAdmin(e);
    }
}
