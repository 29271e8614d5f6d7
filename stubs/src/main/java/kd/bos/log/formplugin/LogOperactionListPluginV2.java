// Stand-in for the platform's newer operation log list plug-in: a list plug-in that takes its toolbar's item clicks.
package kd.bos.log.formplugin;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.IListPlugin;

public class LogOperactionListPluginV2 extends AbstractFormPlugin implements IListPlugin {

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }
}
