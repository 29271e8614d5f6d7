// Stand-in for the platform's ORM utility: turns a data set into dynamic objects typed by its columns.
package kd.bos.orm.impl;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * Types every column as Object, named as in the data set, and copies each row by column position.
 */
public class ORMUtil {
    public static DynamicObjectCollection toDynamicObjectCollection(DataSet dataSet, String entityName) {
        List<String> columns = dataSet.getColumns();
        DynamicObjectType type = new DynamicObjectType(entityName);
        columns.forEach(c -> type.registerProperty(new DynamicSimpleProperty(c, Object.class)));
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Row row : dataSet) {
            DynamicObject object = rows.addNew();
            for (int i = 0; i < columns.size(); i++) {
                object.set(columns.get(i), row.get(i));
            }
        }
        return rows;
    }
}
