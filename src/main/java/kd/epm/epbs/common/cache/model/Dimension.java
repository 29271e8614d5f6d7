/*
 * Serializable, immutable dimension held in a model cache: its id, its number and an optional
 * localized name.
 */
package kd.epm.epbs.common.cache.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;

public class Dimension implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long id;
    private final String number;
    private final ILocaleString name;

    public Dimension(long id, String number, ILocaleString name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getNameString() {
        // With no name stored, the number stands in as the display text.
        return name == null ? number : name.getLocaleValue();
    }
}
