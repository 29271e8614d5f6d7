package kd.epm.epbs.business.model.bizmodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * Enables the biz models the "qFilter" parameter selects through the service in the job's context; the result maps each model
 * id (as text) that was not enabled to its message.
 */
public class BizModelEnableTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        BizModelService service = (BizModelService) ObjectSerialUtil.deSerializedBytes((String) params.get("context"));
        QFilter filter = QFilter.fromSerializedString((String) params.get("qFilter"));
        Long[] ids = QueryServiceHelper.queryPrimaryKeys("epbs_bizmodel", filter.toArray(), null, -1).stream()
                .map(IDUtils::toLong2).toArray(Long[]::new);
        Map<String, Object> result = new HashMap<>(ids.length);
        service.batchEnable(true, ids).forEach((id, msg) -> result.put(String.valueOf(id), msg));
        feedbackCustomdata(result);
    }
}
