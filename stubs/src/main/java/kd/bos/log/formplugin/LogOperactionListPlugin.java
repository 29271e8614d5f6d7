// Stand-in for the platform's operation log list plug-in: a list plug-in whose setFilter apps extend.
package kd.bos.log.formplugin;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.IListPlugin;

public class LogOperactionListPlugin extends AbstractFormPlugin implements IListPlugin {
}
