// Stand-in for the platform's combo list column: a list column over a combo field.
package kd.bos.list;

public class ComboListColumn extends ListColumn {
}
