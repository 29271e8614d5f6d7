/*
 * Scopes a list to one model. Each list query is filtered by model_id, and the model id is passed
 * to every bill opened from the list. Before a bill opens, the code checks that the model still
 * exists. The list is refreshed when the model field changes.
 */
package kd.epm.epbs.formplugin;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;

public class AbstractModelListPlugin extends AbstractBaseListPlugin {

    @Override
    public void initialize() {
        super.initialize();
        // The filter listener is added after the base initialize, so every list query passes
        // through setFilter.
        this.getBillList().addSetFilterListener(this::setFilter);
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        //模型维度下的列表单据页面校验指定模型是否存在.
        //当前模型detail的列表，多维模型会实时切换，在此进行校验.
        ModelListHelper.checkThrow(this.getModelId());
        // The bill form can read this value with getFormCustomParam("modelId").
        e.getParameter().setCustomParam("modelId", this.getModelId());
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Adds to the filters left by super rather than replacing them, limiting rows to the
        // current model id.
        e.getQFilters().add(new QFilter("model_id", "=", this.getModelId()));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (e.getProperty().getName().equals(getModelSign())) {
            // Reloading after a model change makes the rows follow the new model id filter.
            this.getBillList().refresh();

        }
    }

    @Override
    protected F7ParamContext getModelF7Param() {
        // Uses the list variant of the picker context instead of the form one.
        return ModelListHelper.createModelF7Ctx2List(this.getView());
    }
}
