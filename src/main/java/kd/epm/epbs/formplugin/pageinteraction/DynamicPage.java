package kd.epm.epbs.formplugin.pageinteraction;

import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.OnGetControlArgs;

/**
 * A page whose fields and controls are built at run time; the base plug-in forwards its events here.
 */
public interface DynamicPage {

    void dynamicInit();

    void getDynamicEntityType(GetEntityTypeEventArgs e);

    void getDynamicControl(OnGetControlArgs e);

    void dynamicProChange(PropertyChangedArgs e);

    Object getDynamicValue(String sign);

    void setDynamicValue(String sign, Object value, boolean cachePage);
}
