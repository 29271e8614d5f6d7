package kd.epm.epbs.business.permission.admin;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Administrator rows of "epbs_model_admin": a user or user group administers a model (type 1) or an app (type 2).
 */
public class ModelAdminPermService {
    private static final ModelAdminPermService INSTANCE = new ModelAdminPermService();

    public static ModelAdminPermService getInstance() {
        return INSTANCE;
    }

    public Collection<Long> queryModelAdmin(QFilter filter, String field) {
        return QueryServiceHelper.query("epbs_model_admin", field, filter.toArray()).stream()
                .map(row -> row.getLong(field)).collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
