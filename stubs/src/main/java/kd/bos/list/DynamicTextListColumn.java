// Stand-in for the platform's list column whose text a plug-in fills per cell in packageData.
package kd.bos.list;

public class DynamicTextListColumn extends ListColumn {
}
