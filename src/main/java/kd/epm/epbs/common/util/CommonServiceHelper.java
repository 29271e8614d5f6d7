/*
 * Helpers for form plug-ins. One gives a page its own entity-type copy during the get-entity-type
 * event; the other renders a throwable's stack trace as text.
 */
package kd.epm.epbs.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;

public class CommonServiceHelper {

    /**
     * Gives the page its own copy of the entity type, so changes to it stay on this page.
     */
    public static void cloneGetEntityTypeEventArgs(GetEntityTypeEventArgs e) {
        // Starts from a type that another handler has already replaced, if any, so its changes
        // carry into the copy instead of being lost.
        MainEntityType source = e.getNewEntityType() != null ? e.getNewEntityType() : e.getOriginalEntityType();
        MainEntityType copy = new MainEntityType(source.getName());
        copy.setDisplayName(source.getDisplayName());
        copy.setAlias(source.getAlias());
        // Only the name, display name, alias and properties are carried over, and each property
        // must be a DynamicProperty for the cast.
        for (IDataEntityProperty property : source.getProperties()) {
            copy.registerProperty((DynamicProperty) property);
        }
        e.setNewEntityType(copy);
    }

    public static String getStackTraceStr(Throwable e) {
        // Captures in memory the same text that printStackTrace would print, including causes.
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
