/*
 * Serializable holder for one base data entry of a relation view: its bdVid, its value, its
 * bdVflag and whether it is enabled. Each field starts as null or false and is set one at a time
 * through the setters.
 */
package kd.epm.epbs.business.model.bizmodel.er;

import java.io.Serializable;

public class RelationViewBaseDatasBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private String bdVid;
    private String bdValue;
    private String bdVflag;
    /**
     * Defaults to false until setBdEnableFlag is called.
     */
    private boolean bdEnableFlag;

    public void setBdVid(String bdVid) {
        this.bdVid = bdVid;
    }

    public String getBdValue() {
        return bdValue;
    }

    public void setBdValue(String bdValue) {
        this.bdValue = bdValue;
    }

    public String getBdVflag() {
        return bdVflag;
    }

    public void setBdVflag(String bdVflag) {
        this.bdVflag = bdVflag;
    }

    public boolean getBdEnableFlag() {
        return bdEnableFlag;
    }

    public void setBdEnableFlag(boolean bdEnableFlag) {
        this.bdEnableFlag = bdEnableFlag;
    }
}
