/*
 * Carries an audit log query: the dimension list fixed at construction and a map from a key to a
 * set of member strings. The map is created empty, kept in insertion order, and returned itself by
 * its getter, so callers fill it in place.
 */
package kd.epm.epbs.business.log.audit;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.common.cache.model.Dimension;

public class AuditLogQueryParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<Dimension> dimensionList;
    private final Map<String, Set<String>> dimMemberMap = new LinkedHashMap<>();

    public AuditLogQueryParam(List<Dimension> dimensionList) {
        this.dimensionList = dimensionList;
    }

    public List<Dimension> getDimensionList() {
        return dimensionList;
    }

    public Map<String, Set<String>> getDimMemberMap() {
        return dimMemberMap;
    }
}
