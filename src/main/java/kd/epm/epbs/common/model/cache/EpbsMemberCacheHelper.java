/*
 * Loads and caches, per thread, the member tree of one model dimension. The dimension is looked up
 * in the model cache first, its type names the member entity to query, and the rows, ordered by
 * dseq, become an EpbsMemberCache stored under a key built from the model and dimension ids.
 */
package kd.epm.epbs.common.model.cache;

import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;

public class EpbsMemberCacheHelper {

    public static EpbsMemberCache get(long modelId, Long dimensionId) {
        DimensionBean dimension = EpbsModelCacheHelper.get(modelId).getDimensionById(dimensionId);
        // An unknown dimension yields null and nothing is cached or queried.
        if (dimension == null) {
            return null;
        }
        return ThreadCache.get(key(modelId, dimensionId), () -> new EpbsMemberCache(
                QueryServiceHelper.query(dimension.getDimType().getMemberTreemodel(),
                        "id,number,parent,longnumber,level,dseq,view.id as viewid,dimension.id as dimensionid",
                        new QFilter("dimension", "=", dimensionId).toArray(), "dseq")
                        .stream().map(MemberBean::new).collect(Collectors.toList())));
    }

    /**
     * Removes the entry so the next get for the same pair queries the store again.
     */
    public static void invalidate(long modelId, Long dimensionId) {
        ThreadCache.remove(key(modelId, dimensionId));
    }

    private static String key(long modelId, Long dimensionId) {
        // Example: model 10 and dimension 20 give "epbs_member_10_20".
        return "epbs_member_" + modelId + "_" + dimensionId;
    }
}
