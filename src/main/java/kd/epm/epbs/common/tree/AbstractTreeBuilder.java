/*
 * Template for filling a TreeView from a context. buildTree runs init, createTreeNode and
 * createTreeNodeAfter, in which subclasses set root, then replaces the view's nodes, applies the
 * context's boolean props and stores the root as JSON in the page cache under the tree's key. The
 * static helpers read that cached copy back and walk it, so searching and focusing work in later
 * requests without rebuilding.
 */
package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

public abstract class AbstractTreeBuilder<T extends DynamicTreeContext> {
    /**
     * Supplies query settings, focus and props; the no-argument constructor leaves it null, so a
     * subclass must set it before buildTree.
     */
    protected T _cxt;
    protected TreeNode root;
    protected TreeView treeView;

    protected AbstractTreeBuilder() {
    }

    protected AbstractTreeBuilder(T cxt) {
        this._cxt = cxt;
    }

    protected void init() {
    }

    protected abstract void createTreeNode();

    protected void createTreeNodeAfter() {
    }

    public AbstractTreeBuilder<T> buildTree(TreeView treeView) {
        this.treeView = treeView;
        init();
        createTreeNode();
        createTreeNodeAfter();
        treeView.deleteAllNodes();
        // Props run after createTreeNode because TREENODE_CanSelectRoot changes root, and before
        // addNode so the added root already carries that change.
        _cxt.getTreeBooleanProps().forEach((prop, value) -> prop.apply(treeView, root, value));
        treeView.addNode(root);
        // Cached after adding so getRootWithCache and LeftTreeSearch see the tree just shown.
        cacheNode(treeView, root);
        return this;
    }

    public void nodeClick() {
        String focusId = _cxt.getFocusTreeId();
        // A null focus id, or one not in the tree, falls back to the first child or the root.
        TreeNode node = focusId == null ? null : root.getTreeNode(focusId);
        if (node == null) {
            List<TreeNode> children = root.getChildren();
            // Example: with clickFirstChild set and children present the first child is taken;
            // otherwise the root is.
            node = _cxt.isClickFirstChild() && children != null ? children.get(0) : root;
        }
        // Always clicks the chosen node as well as focusing it.
        TreeBuilderUtils.focusNode(treeView, root, node, true);
    }

    public static void cacheNode(TreeView treeView, TreeNode root) {
        treeView.getView().getPageCache().put(treeView.getKey(), SerializationUtils.toJsonString(root));
    }

    public static TreeNode getRootWithCache(TreeView treeView) {
        String json = treeView.getView().getPageCache().get(treeView.getKey());
        // Null when nothing was cached under this tree's key, such as before the first buildTree.
        return json == null ? null : SerializationUtils.fromJsonString(json, TreeNode.class);
    }

    /**
     * The node itself is left out; descendants come in depth-first pre-order.
     */
    public static List<TreeNode> getAllChildNodes(TreeNode node) {
        List<TreeNode> nodes = new ArrayList<>();
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                TreeBuilderUtils.iterator(child, nodes::add);
            }
        }
        return nodes;
    }

    public static List<TreeNode> getAllParentNodes(TreeNode root, TreeNode node) {
        List<TreeNode> parents = new ArrayList<>();
        TreeNode parent = root.getTreeNode(node.getParentid());
        while (parent != null) {
            parents.add(parent);
            // Collects nearest parent first and stops after adding root or when a parent id is not
            // found in the tree.
            parent = parent == root ? null : root.getTreeNode(parent.getParentid());
        }
        return parents;
    }
}
