/*
 * Static tree helpers: node text from a row, a recursive visit of a subtree, and focusing a node
 * after expanding its ancestors.
 */
package kd.epm.epbs.common.tree;

import java.util.function.Predicate;

import kd.bos.algo.Row;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.epm.epbs.common.enums.ShowTypeEnum;

public class TreeBuilderUtils {

    public static String getShowText(ShowTypeEnum showType, Row row) {
        if (showType == ShowTypeEnum.NUMNAME) {
            // Example: number "A01" and name "Cash" give "A01 Cash"; any other show type gives the
            // name alone.
            return row.getString("number") + " " + row.getString("name");
        }
        return row.getString("name");
    }

    /**
     * Visits the node and all its descendants; returns whether any visit returned true.
     */
    public static boolean iterator(TreeNode node, Predicate<TreeNode> visitor) {
        // Every node is visited even after a true result, because the recursive call sits on the
        // right of |= and is always evaluated.
        boolean changed = visitor.test(node);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                changed |= iterator(child, visitor);
            }
        }
        return changed;
    }

    public static void focusNode(TreeView treeView, TreeNode root, TreeNode node, boolean click) {
        // Ancestors are expanded first so the node is visible when focused.
        for (TreeNode parent : AbstractTreeBuilder.getAllParentNodes(root, node)) {
            treeView.expand(parent.getId());
        }
        treeView.focusNode(node);
        if (click) {
            // The click is raised with the node's parent id and its own id.
            treeView.treeNodeClick(node.getParentid(), node.getId());
        }
    }
}
