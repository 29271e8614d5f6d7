// Stand-in for the platform's list plug-in contract: the list host calls these hooks on every plug-in that implements it.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;

public interface IListPlugin {

    default void setFilter(SetFilterEvent e) {
    }

    default void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    default void packageData(PackageDataEvent e) {
    }
}
