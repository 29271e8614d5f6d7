/*
 * Contract for plug-ins that write operation logs. Its defaults turn record ids into their numbers
 * and those numbers into a success description.
 */
package kd.epm.epbs.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public interface IOperationLog {

    String getBizEntityNumber();

    String getBizAppId();

    void writeLog(IOperationTypeInfo opName, MultiLangEnumBridge opDescriotion);

    void writeLog(String entityNumber, IOperationTypeInfo opName, Object[] primaryKeyValues);

    void writeLog(String entityNumber, String baseEntity, IOperationTypeInfo opName, Object[] primaryKeyValues);

    default List<String> getEntityDataNumber(String entityNumber, Object[] primaryKeyValues) {
        List<String> numbers = new ArrayList<>(primaryKeyValues.length);
        // One query covers all ids. Numbers come back in query order, and ids with no record add
        // nothing, so the list can be shorter than the keys.
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, "number",
                new QFilter[]{new QFilter("id", "in", primaryKeyValues)})) {
            numbers.add(row.getString("number"));
        }
        return numbers;
    }

    default MultiLangEnumBridge getOpDescriotionByNumber(List<String> numbers) {
        // Numbers are joined with commas into the placeholder, so ["A01","A02"] gives "A01,A02".
        return new MultiLangEnumBridge("编码“%s”操作成功。", "IOperationLog_0", "epm-epbs-formplugin",
                new Object[]{String.join(",", numbers)});
    }
}
