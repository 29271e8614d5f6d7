/*
 * Serializable base for biz model beans, holding an immutable id and cube; subclasses add the rest
 * of the data.
 */
package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

public abstract class AbstractBizModelBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long id;
    private final String cube;

    protected AbstractBizModelBean(long id, String cube) {
        this.id = id;
        this.cube = cube;
    }

    public long getId() {
        return id;
    }

    public String getCube() {
        return cube;
    }
}
