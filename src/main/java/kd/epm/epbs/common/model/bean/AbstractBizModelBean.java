package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

public abstract class AbstractBizModelBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long id;
    private final String number;
    private final String cube;

    protected AbstractBizModelBean(long id, String number, String cube) {
        this.id = id;
        this.number = number;
        this.cube = cube;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getCube() {
        return cube;
    }
}
