/*
 * Captures a field row as plain data so it can be serialized, and can rebuild a new row from it.
 * The constructor flattens the row's scalar properties into a map and copies the data from its two
 * entry collections. beanToDynamicObject reverses this into a fresh object of the entity that the
 * model cache names.
 */
package kd.epm.epbs.common.model.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.util.GlobalIdUtil;

/**
 * A stored field row of a biz model: its plain values, views and base-data members.
 */
public class BizModelFieldBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> values = new HashMap<>(32);
    private final List<Long> viewIds = new ArrayList<>(4);
    private final List<RelationFieldBaseDatasBean> baseDataMembers = new ArrayList<>(4);

    public BizModelFieldBean(DynamicObject field) {
        // Copies every scalar property: a referenced object is reduced to its primary key and a
        // localized string to its toString text. Entry collections are skipped here and read
        // separately below.
        for (IDataEntityProperty property : field.getDynamicObjectType().getProperties()) {
            Object value = field.get(property.getName());
            if (!(value instanceof DynamicObjectCollection)) {
                values.put(property.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                        : value instanceof ILocaleString ? value.toString() : value);
            }
        }
        // Only the view id of each member row is kept, and each base-data row becomes a
        // RelationFieldBaseDatasBean.
        field.getDynamicObjectCollection("dimmembers").forEach(o -> viewIds.add(o.getLong("view_id")));
        field.getDynamicObjectCollection("dimbasedatas").forEach(o -> baseDataMembers.add(new RelationFieldBaseDatasBean(
                o.getString("bdvalue"), o.getLong("bdobjectid"), o.getBoolean("bdiscustom"), o.getBoolean("bdenableflag"))));
    }

    public RelationTypeEnum getRelationType() {
        // Reads the stored type string; when no type was stored, null goes to the lookup.
        return RelationTypeEnum.getByType((String) values.get("type"));
    }

    public List<RelationFieldBaseDatasBean> getBaseDataMembers() {
        return baseDataMembers;
    }

    /**
     * A new, unsynced field row with this field's values, for another model to take over.
     */
    public DynamicObject beanToDynamicObject(EpbsModelCache modelCache) {
        DynamicObject field = BusinessDataServiceHelper.newDynamicObject(modelCache.getMetaDataEntity("epbs_relationmodelentity"));
        // Values are set back by property name, so reference properties receive the stored primary
        // key; entry collections were never in the map.
        values.forEach(field::set);
        // A new global id replaces the copied one, so the copy does not share the source row's id.
        field.set("id", GlobalIdUtil.genGlobalLongId());
        // The copy starts disabled, whatever state the source row had.
        field.set("isenable", false);
        // Member rows are rebuilt from the saved view ids in their original order.
        viewIds.forEach(viewId -> field.getDynamicObjectCollection("dimmembers").addNew().set("view", viewId));
        for (RelationFieldBaseDatasBean member : baseDataMembers) {
            DynamicObject row = field.getDynamicObjectCollection("dimbasedatas").addNew();
            row.set("bdvalue", member.getBdValue());
            row.set("bdobjectid", member.getBdObjectId());
            // The custom flag is written as 1 or 0, while the enable flag is written back as it
            // was read.
            row.set("bdiscustom", member.getBdIsCustom() ? 1 : 0);
            row.set("bdenableflag", member.getBdEnableFlag());
        }
        return field;
    }
}
