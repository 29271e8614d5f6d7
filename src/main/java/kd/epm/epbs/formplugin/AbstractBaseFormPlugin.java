/*
 * Gives model-bound pages a shared base plugin. During initialize, entity-type lookup, control
 * lookup and property change, it calls the DynamicPage hooks when the subclass implements that
 * interface, and otherwise uses the platform defaults. It registers itself as the F7 listener for
 * the model field, so ModelListHelper shapes the model picker list. Form opening and button or
 * toolbar clicks go through access and permission checks first. The model id comes from the model
 * field, and the lazily loaded model cache is dropped whenever that field changes. Log entries are
 * written with the form's app id, entity name and model id.
 */
package kd.epm.epbs.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

public class AbstractBaseFormPlugin extends AbstractFormPlugin
        implements EpbsBaseFunction, IMetaDataEntity, IPermItemCheckListener,
        IModelId, IOperationLog, ICheckAccessFunction, BeforeF7SelectListener {
    /**
     * Filled on first use by getModelCache for the current model id. propertyChanged resets it to
     * null when the model field changes, so the next read loads the new model.
     */
    private EpbsModelCache modelCache;

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    @Override
    public long getModelId() {
        // Delegates to the two-argument overload, passing the current view and the model field key
        // ("model" unless getModelSign is overridden).
        return getModelId(getView(), getModelSign());
    }

    public boolean isAddNewStatus() {
        // Returns true only when the form was opened in add-new status; other statuses return
        // false.
        return OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus());
    }


    @Override
    public void initialize() {
        super.initialize();
        // The dynamic setup runs after the platform initialize, so it works on an already
        // initialized plugin.
        if (this instanceof DynamicPage) {
            ((DynamicPage) this).dynamicInit();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the model field is registered here. Subclasses can pass more field keys to
        // addBasedataListener, and those fields then also reach beforeF7Select.
        this.addBasedataListener(getModelSign());
    }

    public void addBasedataListener(String... keys) {
        EpbsControlUtils.addF7SelectListener(this.getView(), this, keys);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The access check runs first. If it cancels the event, the platform preOpenForm is
        // skipped and the form does not open.
        this.preOpenFormCheckAccess(e);
        if (e.isCancel()) {
            return;
        }
        super.preOpenForm(e);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // A DynamicPage supplies its own entity type; other plugins keep the platform's.
        if (this instanceof DynamicPage) {
            ((DynamicPage) this).getDynamicEntityType(e);
        } else {
            super.getEntityType(e);
        }

    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        if (this instanceof DynamicPage) {
            ((DynamicPage) this).getDynamicControl(e);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (this instanceof DynamicPage) {
            ((DynamicPage) this).dynamicProChange(e);
        }
        // After the dynamic hook runs, a change to the model field clears the model cache so that
        // getModelCache reloads for the newly chosen model.
        String name = e.getProperty().getName();
        if (name.equals(getModelSign())) {
            modelCache = null;
        }
    }

    public IClientViewProxy getClientViewProxy() {
        return this.getView().getService(IClientViewProxy.class);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // The control key serves as the permission item key. On KDBizException the click is
        // cancelled and the exception is rethrown, so the action does not run and the message
        // reaches the user.
        String key = ((Control) evt.getSource()).getKey();
        try {
            this.checkOperationPerm(key);
        } catch (KDBizException e) {
            evt.setCancel(true);
            throw e;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Toolbar items follow the same rule as buttons, with the item key checked as the
        // permission item.
        String itemKey = evt.getItemKey();
        try {
            this.checkOperationPerm(itemKey);
        } catch (KDBizException e) {
            evt.setCancel(true);
            throw e;
        }
    }

    public EpbsModelCache getModelCache() {
        if (modelCache == null) {
            // Loaded once per plugin instance and model, and kept until propertyChanged clears it.
            modelCache = EpbsModelCacheHelper.get(this.getModelId());
        }
        return modelCache;
    }

    @Override
    public String getBizEntityNumber() {
        return this.getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    @Override
    public void writeLog(IOperationTypeInfo opName, MultiLangEnumBridge opDescriotion) {

        OperationLogUtil.writeLog(getBizAppId(),
                getBizEntityNumber(),
                opName,
                opDescriotion,
                this.getModelId());
    }



    @Override
    public void writeLog(String entityNumber, IOperationTypeInfo opName, Object[] primaryKeyValues) {
        // The same entity serves both as the logged entity and as the entity whose record numbers
        // describe the operation.
        writeLog(entityNumber, entityNumber, opName, primaryKeyValues );
    }

    @Override
    public void writeLog(String entityNumber, String baseEntity, IOperationTypeInfo opName, Object[] primaryKeyValues) {
        MultiLangEnumBridge opDescriotion = null;
        // With null key values the log is written without a description. Otherwise the records'
        // data numbers are looked up in baseEntity and turned into the description text.
        if(primaryKeyValues != null ){
            List<String> numbers = getEntityDataNumber(baseEntity, primaryKeyValues);
            opDescriotion = getOpDescriotionByNumber(numbers);
        }
        OperationLogUtil.writeLog(getBizAppId(), entityNumber, opName, opDescriotion, this.getModelId());
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        // Only the model field's picker list is adjusted; other registered fields pass through
        // unchanged.
        if (Objects.equals(this.getModelSign(), name)) {
            ModelListHelper.handleModelShowParam((ListShowParameter) event.getFormShowParameter(), this.getModelF7Param());
        }
    }

    protected F7ParamContext getModelF7Param() {
        // Subclasses override this to supply a different picker context, as the model list plugin
        // does.
        return ModelListHelper.createModelF7Ctx(this.getView());
    }
}
