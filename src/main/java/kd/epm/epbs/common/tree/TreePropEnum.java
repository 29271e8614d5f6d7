/*
 * Boolean settings a tree context can carry, each applying its own value in buildTree: two set
 * TreeView options and one enables or disables the root node.
 */
package kd.epm.epbs.common.tree;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

public enum TreePropEnum {
    TREEVIEW_RootVisible {
        @Override
        void apply(TreeView treeView, TreeNode root, boolean value) {
            treeView.setRootVisible(value);
        }
    },
    TREEVIEW_Multi {
        @Override
        void apply(TreeView treeView, TreeNode root, boolean value) {
            treeView.setMulti(value);
        }
    },
    TREENODE_CanSelectRoot {
        @Override
        void apply(TreeView treeView, TreeNode root, boolean value) {
            // Inverted: true lets the root be selected, so it is disabled when value is false.
            root.setDisabled(!value);
        }
    };

    abstract void apply(TreeView treeView, TreeNode root, boolean value);
}
