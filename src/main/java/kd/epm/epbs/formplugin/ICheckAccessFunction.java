package kd.epm.epbs.formplugin;

import kd.bos.form.events.PreOpenFormEventArgs;

public interface ICheckAccessFunction extends EpbsBaseFunction {

    default void preOpenFormCheckAccess(PreOpenFormEventArgs e) {
        licenseCheck(e);
    }
}
