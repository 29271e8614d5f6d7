/*
 * Limits the list to the group selected in the tree. If the group entity persists longnumber, rows
 * in that group or any group below it match; otherwise only rows in exactly that group match.
 */
package kd.epm.epbs.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.formplugin.treelist.IGroupTreePlugin;

public class EpbsGroupBaseDataListPlugin extends AbstractBaseListPlugin implements IGroupTreePlugin {


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        long groupId = this.getGroupId();
        String groupEntityId = this.getGroupEntityId();
        BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(groupEntityId);
        DynamicProperty property = dataEntityType.getProperty("longnumber");
        if (!property.isDbIgnore()) {
            // Looks up the selected group's longnumber, which is used as a prefix for its
            // descendants.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(groupEntityId, "id,longnumber", new QFilter[]{new QFilter("id", QCP.equals, groupId)});
            // If no group has this id, for example when the id is 0, this plugin adds no group
            // filter at all.
            if (dynamicObject != null) {
                // Example: a selected longnumber of "01" gives the pattern "01!%", which matches
                // "01!02" and "01!02!05" but not "010". The exact-id clause covers the group
                // itself.
                e.addCustomQFilter(new QFilter("group", QCP.equals, groupId).or(new QFilter("group.longnumber", QCP.like, dynamicObject.getString("longnumber") + "!%")));
            }
        } else {
            e.addCustomQFilter(new QFilter("group", QCP.equals, groupId));
        }
    }

}
