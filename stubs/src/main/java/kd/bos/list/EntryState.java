// Stand-in for the platform's list grid state: the sort the user chose ("field [asc|desc]").
package kd.bos.list;

public class EntryState {
    private String sortInfo;

    public String getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(String sortInfo) {
        this.sortInfo = sortInfo;
    }
}
