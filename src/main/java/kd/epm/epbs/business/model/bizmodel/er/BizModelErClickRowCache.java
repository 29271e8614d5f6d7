/*
 * Mutable holder of one filedId string, which stays null until setFiledId is called.
 */
package kd.epm.epbs.business.model.bizmodel.er;

public class BizModelErClickRowCache {
    private String filedId;

    public String getFiledId() {
        return filedId;
    }

    public void setFiledId(String filedId) {
        this.filedId = filedId;
    }
}
