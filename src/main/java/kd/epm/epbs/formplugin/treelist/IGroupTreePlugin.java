/*
 * Mixin for list plugins whose rows belong to groups. getGroupEntityId finds the basedata entity
 * behind the bill form's group field, and getGroupId turns the tree node id cached by a left-tree
 * plugin into a numeric group id.
 */
package kd.epm.epbs.formplugin.treelist;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.epbs.common.util.StringUtils;

public interface IGroupTreePlugin {
    IFormView getView();
    default String getGroupEntityId() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Only list forms carry a bill form id; any other show parameter raises the no-group
        // error.
        if(formShowParameter instanceof ListShowParameter){
            String billFormId = ((ListShowParameter) formShowParameter).getBillFormId();
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billFormId);
            DynamicProperty group = dataEntityType.getProperty("group");
            if(group instanceof BasedataProp){
                return ((BasedataProp) group).getBaseEntityId();
            }else{
                throw new KDBizException(ResManager.loadKDString("分组字段必须是基础资料。", "IGroupTreePlugin_1", "epm-epbs-formplugin", new Object[0]));
            }
        }else{
            throw new KDBizException(ResManager.loadKDString("没有找到分组基础资料。", "IGroupTreePlugin_2", "epm-epbs-formplugin", new Object[0]));
        }
    }
    default long getGroupId(){
        String nodeId = getView().getPageCache().get(AbstractLeftTreeF7Plugin.NODE_ID);
        // Empty, "0", "root" and "#" mean no group and give 0; e.g. "1024" gives 1024, while any
        // other non-numeric id makes Long.parseLong throw.
        if (StringUtils.isNotEmpty(nodeId) && !"0".equals(nodeId) && !"root".equals(nodeId)
                && !"#".equals(nodeId)) {
            return Long.parseLong(nodeId);
        }
        return 0l;
    }
}
