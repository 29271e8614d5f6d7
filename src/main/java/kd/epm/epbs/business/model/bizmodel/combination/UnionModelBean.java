/*
 * Immutable serializable value holding one model's id, number, name and ext-model flag. The
 * constructor fixes all four fields and the getters only read them back, so an instance can be
 * passed around or serialized without being changed.
 */
package kd.epm.epbs.business.model.bizmodel.combination;

import java.io.Serializable;

public class UnionModelBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long id;
    private final String number;
    private final String name;
    private final boolean extModel;

    public UnionModelBean(long id, String number, String name, boolean extModel) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.extModel = extModel;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isExtModel() {
        return extModel;
    }
}
