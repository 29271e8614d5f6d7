package kd.epm.epbs.business.model.bizmodel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.util.StringUtils;

public class BizModelServiceHelper {
    private static final Pattern FIELD_NUMBER = Pattern.compile("^[A-Za-z][A-Za-z0-9_]*$");

    public static final List<String> existCubeTypeList = Collections.singletonList(DimTypeEnum.Custom.getValue());

    /**
     * A field number starts with a letter and holds only letters, digits and underscores.
     */
    public static boolean checkFieldNumber(boolean isThrow, String number) {
        boolean valid = number != null && FIELD_NUMBER.matcher(number).matches();
        if (!valid && isThrow) {
            throw new KDBizException(ResManager.loadKDString("编码只能由字母、数字和下划线组成，且以字母开头。", "BizModelServiceHelper_0", "epm-epbs-business", new Object[0]));
        }
        return valid;
    }

    /**
     * Shows the priority as the names of its dimensions in order; with update, dimensions no longer in the grid leave the stored order.
     */
    public static void setPriorityValue(AbstractFormPlugin plugin, String key, boolean update) {
        IDataModel model = plugin.getModel();
        Map<String, String> names = model.getEntryEntity("dimlist").stream().filter(o -> o.getLong("dimension_id") != 0)
                .collect(Collectors.toMap(o -> o.getString("dimension_id"), o -> o.getString("dimname"), (o1, o2) -> o1));
        String value = (String) model.getValue("priorityvalue");
        List<String> ids = StringUtils.isEmpty(value) ? Collections.emptyList()
                : Arrays.stream(value.split(",")).filter(names::containsKey).collect(Collectors.toList());
        model.beginInit();
        if (update) {
            model.setValue("priorityvalue", String.join(",", ids));
        }
        model.setValue(key, ids.stream().map(names::get).collect(Collectors.joining(" > ")));
        model.endInit();
    }

    /**
     * Whether the biz model's data table holds rows.
     */
    public static boolean isBizModelExistDataInDb(long modelId, long bizModelId) {
        return QueryServiceHelper.exists("epbs_bizmodeldata", new QFilter("bizmodel", "=", bizModelId).toArray());
    }

    /**
     * Starts the data init of a biz model: its data table is emptied.
     */
    public static void initFahData(long modelId, long bizModelId) {
        DeleteServiceHelper.delete("epbs_bizmodeldata", new QFilter("bizmodel", "=", bizModelId).toArray());
    }
}
