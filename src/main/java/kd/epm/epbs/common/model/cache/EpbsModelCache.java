/*
 * Snapshot of one model's structure read at construction: the model row, its dimensions with their
 * types, its non-group views and its business models. Lookups then only read in-memory maps, and
 * the number-based lookups throw a KDBizException with a localized message when nothing matches.
 * EpbsModelCacheHelper keeps instances per thread, so store changes are seen only after that entry
 * is removed.
 */
package kd.epm.epbs.common.model.cache;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.cache.model.ModelCache;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.bean.ViewBean;

public class EpbsModelCache extends ModelCache {
    private static final long serialVersionUID = 1L;
    /**
     * Keyed by dimension id in load order, which sets the order of getDimensionMap and of number
     * lookups.
     */
    private final Map<Long, DimensionBean> dimensionMap = new LinkedHashMap<>(16);
    private final Map<Long, ViewBean> viewMap = new LinkedHashMap<>(16);

    public EpbsModelCache(long modelId) {
        DynamicObject row = QueryServiceHelper.queryOne("epbs_model", "id,number,srcappnum", new QFilter("id", "=", modelId).toArray());
        // A missing model row leaves the inherited model field as it was; dimensions, views and
        // business models are still loaded for the same id.
        if (row != null) {
            model = new ModelBean(modelId, row.getString("number"), row.getString("srcappnum"));
        }
        QFilter[] byModel = new QFilter("model", "=", modelId).toArray();
        // Taken from the thread's shared DimTypeCacheHelper, so dimensions of one type reuse a
        // single type query.
        DimTypeCacheHelper dimTypes = DimTypeCacheHelper.get();
        // The name is read as an ILocaleString from the loaded objects, and dtypeid_id gives the
        // id of the type reference.
        for (DynamicObject dim : BusinessDataServiceHelper.load("epbs_dimension", "id,number,name,dtypeid", byModel)) {
            dimensionMap.put(dim.getLong("id"), new DimensionBean(dim.getLong("id"), dim.getString("number"),
                    dim.getLocaleString("name"), dimTypes.getDimTypeById(dim.getLong("dtypeid_id"))));
        }
        // Group views (isgroup true) are left out, so every view lookup below sees non-group views
        // only.
        for (DynamicObject view : QueryServiceHelper.query("epbs_struct_view", "id,number,dimension,isdefault",
                new QFilter("model", "=", modelId).and("isgroup", "=", false).toArray())) {
            viewMap.put(view.getLong("id"), new ViewBean(view.getLong("id"), view.getString("number"),
                    view.getLong("dimension"), view.getBoolean("isdefault")));
        }
        // Fills the map inherited from ModelCache, keyed by business model id.
        for (DynamicObject biz : QueryServiceHelper.query("epbs_bizmodel", "id,cubenumber", byModel)) {
            bizModelMap.put(biz.getLong("id"), new BizModelBean(biz.getLong("id"), biz.getString("cubenumber")));
        }
    }

    public Map<Long, DimensionBean> getDimensionMap() {
        // Returns the internal map itself, not a copy.
        return dimensionMap;
    }

    public DimensionBean getDimensionById(long dimensionId) {
        return dimensionMap.get(dimensionId);
    }

    public DimensionBean getDimension(String number) {
        // First dimension in load order whose number equals the argument exactly; with no match
        // the exception message names it, e.g. "X" gives a message naming "X".
        return dimensionMap.values().stream().filter(dim -> dim.getNumber().equals(number)).findFirst()
                .orElseThrow(() -> new KDBizException(String.format(ResManager.loadKDString("维度“%s”不存在。", "EpbsModelCache_0", "epm-epbs-common", new Object[0]), number)));
    }

    public DimTypeBean getDimTypeByDimensionId(long dimensionId) {
        // An unknown dimension id makes getDimensionById return null, so this call throws
        // NullPointerException.
        return getDimensionById(dimensionId).getDimType();
    }

    public ViewBean getViewById(long viewId) {
        return viewMap.get(viewId);
    }

    public Collection<ViewBean> getViewCollectionByDim(long dimensionId) {
        // Scans every view on each call and returns a new list.
        return viewMap.values().stream().filter(view -> view.getDimensionId() == dimensionId).collect(Collectors.toList());
    }

    public ViewBean getView(long dimensionId, String number) {
        // The number is matched only among that dimension's views, so equal numbers in other
        // dimensions are never returned; no match throws.
        return getViewCollectionByDim(dimensionId).stream().filter(view -> view.getNumber().equals(number)).findFirst()
                .orElseThrow(() -> new KDBizException(String.format(ResManager.loadKDString("视图“%s”不存在。", "EpbsModelCache_1", "epm-epbs-common", new Object[0]), number)));
    }

    public ViewBean getDefaultView(long dimensionId) {
        // Returns null instead of throwing when the dimension has no default view; with several
        // defaults the first in load order wins.
        return getViewCollectionByDim(dimensionId).stream().filter(ViewBean::isDefault).findFirst().orElse(null);
    }

    public BizModelBean getBizModelById(long bizModelId) {
        // The inherited map's values are cast back to BizModelBean; an unknown id gives null.
        return (BizModelBean) bizModelMap.get(bizModelId);
    }

    public String getMetaDataEntity(String number) {
        return number;
    }
}
