// Stand-in for the platform's list column: the field key a list cell shows; key, caption and filter/sort flag are taken and not kept.
package kd.bos.list;

public class ListColumn {
    private String listFieldKey;

    public void setKey(String key) {
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public void setCaption(String caption) {
    }

    public void setBlankFieldCanOrderAndFilter(boolean blankFieldCanOrderAndFilter) {
    }
}
