/*
 * Serializable, immutable record of a model's id, number and the number of the app it came from.
 */
package kd.epm.epbs.common.bean;

import java.io.Serializable;

import kd.epm.epbs.common.enums.AppTypeEnum;

public class BaseModelBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long id;
    private final String number;
    private final String srcAppNum;

    public BaseModelBean(long id, String number, String srcAppNum) {
        this.id = id;
        this.number = number;
        this.srcAppNum = srcAppNum;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getSrcAppNum() {
        return srcAppNum;
    }

    /**
     * Resolves the app number on each call; an unknown or null number yields null.
     */
    public AppTypeEnum getAppTypeEnum() {
        return AppTypeEnum.getEnumByAppnum(srcAppNum);
    }
}
