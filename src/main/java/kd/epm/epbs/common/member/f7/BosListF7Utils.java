/*
 * Builds a list form parameter for a given form id, in single or multi select mode, with a close
 * callback attached.
 */
package kd.epm.epbs.common.member.f7;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;

public class BosListF7Utils {

    public static ListShowParameter createListShowParameter(String formId, boolean isMultiSelect, CloseCallBack closeCallBack) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(formId, isMultiSelect, 0);
        parameter.setCloseCallBack(closeCallBack);
        return parameter;
    }
}
