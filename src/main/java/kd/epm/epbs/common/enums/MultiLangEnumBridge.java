/*
 * Serializable holder of a default text, resource id, system type and optional format arguments
 * for a localized string; the text is loaded only when read.
 */
package kd.epm.epbs.common.enums;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String description;
    private final String resourceID;
    private final String systemType;
    private final Object[] args;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this(description, resourceID, systemType, new Object[0]);
    }

    public MultiLangEnumBridge(String description, String resourceID, String systemType, Object[] args) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
        this.args = args;
    }

    public String getDescription() {
        // Loads the text, then formats it with the stored args only when there are some; null or
        // empty args return the loaded text unchanged. A text of "%s rows" with args {3} gives "3
        // rows".
        String text = ResManager.loadKDString(description, resourceID, systemType, new Object[0]);
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
