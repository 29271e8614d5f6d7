/*
 * Provides default helpers shared by form plugins and DynamicPage pages, all reaching the platform
 * through getPlugin(). They cover reading and writing field values (using DynamicPage storage when
 * the implementer is one), boolean flags in the page cache, custom form parameters, serialization,
 * license checks before a form opens, and data export with download. The model field key defaults
 * to "model", and getModelId reads the id of the base data object in that field. Export loads the
 * records, lets handleDys adjust them, writes them to a file, then authorizes the download and
 * triggers it on the client.
 */
package kd.epm.epbs.formplugin;

import java.lang.reflect.ParameterizedType;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.licence.LicenceControl;
import kd.epm.epbs.common.util.DownFileUtil;
import kd.epm.epbs.common.util.ExportUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

/**
 * 平台获取的页面AbstractFormPlugin对象和DynamicPage页面都是实现该功能
 */
public interface EpbsBaseFunction {
    /**
     * Default key of the model base data field, returned by getModelSign.
     */
    String MODEL = "model";

    AbstractFormPlugin getPlugin();

    default String getModelSign() {
        return MODEL;
    }

    default long getModelId() {
        // Expects the model field to hold a DynamicObject; an empty field gives null, and getLong
        // then throws NullPointerException.
        return ((DynamicObject) getView().getModel().getValue(getModelSign())).getLong("id");
    }

    default <T> T getFormCustomParam(String key) {
        // The cast is unchecked, so the caller's target type decides T, and a mismatch appears as
        // ClassCastException at the call site.
        return (T) getPlugin().getView().getFormShowParameter().getCustomParam(key);
    }

    default <T> T deSerializedBytes(String serial) {
        // Null input yields null without calling the serializer.
        return serial == null ? null : (T) ObjectSerialUtil.deSerializedBytes(serial);
    }

    default String toByteSerialized(Object t) {
        return ObjectSerialUtil.toByteSerialized(t);
    }

    default Class getClazz(int index) {
        // Reads the type arguments of the direct superclass, so index 0 for a class extending
        // Base<Foo, Bar> returns Foo. The cast fails if the direct superclass is not
        // parameterized.
        ParameterizedType superClass = (ParameterizedType) this.getClass().getGenericSuperclass();
        return (Class) superClass.getActualTypeArguments()[index];
    }

    default Long getLongValue(String sign) {
        // Throws ClassCastException if the stored value is not a Long, such as an Integer or a
        // DynamicObject; null passes through.
        return (Long) getValue(sign);
    }

    default Object getValue(String sign) {
        // A DynamicPage keeps its values in its own storage instead of the view model.
        if (this instanceof DynamicPage) {
            return ((DynamicPage) this).getDynamicValue(sign);
        }
        return getPlugin().getView().getModel().getValue(sign);
    }

    default void setValue(String sign, Object value) {
        // By default the value is also cached on the page.
        setValue(sign, value, true);
    }

    default void setValue(String sign, Object value, boolean cachePage) {
        // The view model is always written, and a DynamicPage also records the value in its own
        // storage, which getValue reads.
        getPlugin().getView().getModel().setValue(sign, value);
        if (this instanceof DynamicPage) {
            ((DynamicPage) this).setDynamicValue(sign, value, cachePage);
        }
    }

    default boolean isTrueFlagInCache(String key) {
        String str = getPlugin().getPageCache().get(key);
        // A missing or empty entry counts as false; only text that parses as "true", ignoring
        // case, counts as true.
        return !StringUtils.isEmpty(str) && Boolean.parseBoolean(str);
    }

    default void cacheTrueOrFalseFlag(String key, boolean b) {
        // Stored as the text "true" or "false", which isTrueFlagInCache parses back.
        getPlugin().getPageCache().put(key, Boolean.toString(b));
    }

    default String getFormId(PreOpenFormEventArgs e) {
        String formId = ((FormShowParameter) e.getSource()).getFormId();
        //平台列表页面取实际单据编码
        if (e.getFormShowParameter() instanceof ListShowParameter
                && formId.startsWith("bos_")) {
            formId = ((ListShowParameter) e.getFormShowParameter()).getBillFormId();
        }
        return formId;
    }

    default void licenseCheck(PreOpenFormEventArgs e) {
        String appId = e.getFormShowParameter().getAppId();

        String formId = getFormId(e);

        LicenseCheckResult result = LicenceControl.getInstance(appId).check(appId, formId);

        // A null result lets the form open; only an explicit no-license result cancels it, using
        // the license message.
        if (result != null && !result.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(result.getMsg());
            LicenceControl.setCancelFormShowParameter(e, result);
        }
    }

    /**
     * 导出数据
     *
     * @param entityName 实体名
     * @param qFilters
     * @param filename
     * @param templateNumber
     */
    default void exportData(String entityName, QFilter[] qFilters, String filename, String templateNumber,
                            String entityNum, String permItemId) {
        // An empty filter array exports nothing and returns without a message.
        if (qFilters.length == 0) {
            return;
        }
        if (StringUtils.isEmpty(filename)) {
            filename = ResManager.loadKDString("导出数据", "EpbsBaseFunction_2", "epm-epbs-formplugin", new Object[0]);
        }

        // 读取导入导出模板
        QFBuilder filters = new QFBuilder();
        // The template is chosen by number when one is given, otherwise by business object, and
        // its type must be IMPT or empty.
        if (StringUtils.isEmpty(templateNumber)) {
            filters.add(new QFilter("bizobject.number", "=", entityName));
        } else {
            filters.add(new QFilter("number", "=", templateNumber));
        }
        String tempLateType = "templatetype";
        filters.add(new QFilter(tempLateType, "=", "IMPT")
                .or(new QFilter(tempLateType, "is null", null)));
        QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", filters.toArray(), "", 2);

        try {
            FormView formView = (FormView) this.getView();
            String routeAppId = formView.getFormShowParameter().getServiceAppId(); // 服务id

            // Loads every record matching qFilters, with the order taken from the returned map's
            // values.
            DynamicObject[] dys = BusinessDataServiceHelper.loadFromCache(entityName, qFilters)
                    .values()
                    .toArray(new DynamicObject[0]);
            // Subclasses can adjust the loaded records here before they are exported.
            this.handleDys(dys);
            String url = ExportUtil.export(
                    dys,
                    routeAppId,
                    entityName,
                    filename);
            this.downloadFile(url, entityNum, permItemId);
        } catch (KDBizException e) {
            throw new KDBizException(e.getMessage());
        } catch (Exception e) {
            throw new KDBizException(e,
                    new ErrorCode("", ResManager.loadKDString("请检查导出模板是否存在。",
                            "EpbsBaseFunction_1", "epm-epbs-formplugin", new Object[0]))
            );
        }
    }


    default IFormView getView() {
        return getPlugin().getView();
    }

    /**
     * 导出时处理数据对象
     * @param dys
     */
    default void handleDys(DynamicObject[] dys) {

    }

    default void downloadFile(String url, String entityNum, String permItemId){
        // A null or empty url does nothing. The download is authorized for this model, app, entity
        // and permission item before the client is told to download it.
        if(kd.bos.util.StringUtils.isNotEmpty(url)){
            DownFileUtil.authorizedDownLoadFileUrl(url, this.getModelId(), getView().getFormShowParameter().getAppId(), entityNum, permItemId);
            this.getView().getService(IClientViewProxy.class).addAction("download", url);
        }
    }
}
