/*
 * Holds one picked base data item as an id and a name, both null until set.
 */
package kd.epm.epbs.business.bd.manage.f7;

import java.io.Serializable;

public class SelectedBaseData implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
