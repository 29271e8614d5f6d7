/*
 * For new records only, presets the group field from the custom parameter "group" when one is
 * given. Otherwise it takes the tree node id cached in the parent view's page cache, skipping
 * empty, "0", "root" and non-numeric ids. Other statuses leave group untouched.
 */
package kd.epm.epbs.formplugin;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.treelist.AbstractLeftTreeF7Plugin;

public class EpbsGroupBaseDataFormPlugin extends AbstractBaseFormPlugin {


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Runs after data binding, so the preset replaces the new record's bound default.
        if(this.getView().getFormShowParameter().getStatus()== OperationStatus.ADDNEW){
            Object group = this.getView().getFormShowParameter().getCustomParam("group");
            if (group != null) {
                this.getModel().setValue("group", group);
            } else {
                IFormView parentView = this.getView().getParentView();
                if(parentView != null){
                    String groupId = parentView.getPageCache().get(AbstractLeftTreeF7Plugin.NODE_ID);
                    // For example, a cached id of "12345" sets group to 12345L, while "0", "root"
                    // or "abc" leave the field unset.
                    if(StringUtils.isNotEmpty(groupId) && !"0".equals(groupId) && !"root".equals(groupId)){
                        try {
                            this.getModel().setValue("group", Long.parseLong(groupId));
                        }catch(NumberFormatException ex){
                            // 非数字的节点ID不设置分组
                        }

                    }
                }
            }
        }

    }
}
