// Stand-in for the platform's tree view control: holds the nodes shown, records focus, expand and check calls, fires node click/check listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final TreeState treeState = new TreeState();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private boolean multi;
    private boolean rootVisible = true;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        getListeners().add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        getListeners().add(listener);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void addNodes(List<TreeNode> list) {
        nodes.addAll(list);
    }

    public void deleteNode(String nodeId) {
        nodes.removeIf(n -> nodeId.equals(n.getId()));
        nodes.forEach(n -> n.deleteChildNode(nodeId));
    }

    public void deleteAllNodes() {
        nodes.clear();
        expanded.clear();
        treeState.checked.clear();
    }

    /** The nodes added since the last deleteAllNodes (roots with their children). */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node.getId();
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public Set<String> getExpanded() {
        return expanded;
    }

    public void checkNodes(List<TreeNode> list) {
        list.stream().filter(n -> n != null).forEach(n -> treeState.checked.add(n.getId()));
    }

    public void uncheckNodes(List<String> ids) {
        treeState.checked.removeAll(ids);
    }

    public void unCheckNodesWithoutChild(List<String> ids) {
        uncheckNodes(ids);
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isRootVisible() {
        return rootVisible;
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    /** A click on the node (by the user or the code): it takes the focus, then the click listeners run. */
    public void treeNodeClick(String parentId, String nodeId) {
        treeState.focusNodeId = nodeId;
        getListeners(TreeNodeClickListener.class).forEach(l -> l.treeNodeClick(new TreeNodeEvent(this, nodeId)));
    }

    /** The user checks or unchecks the node, then the check listeners run. */
    public void treeNodeCheck(String nodeId, boolean checked) {
        if (checked) {
            treeState.checked.add(nodeId);
        } else {
            treeState.checked.remove(nodeId);
        }
        getListeners(TreeNodeCheckListener.class).forEach(l -> l.treeNodeCheck(new TreeNodeCheckEvent(this, nodeId, checked)));
    }

    public static class TreeState {
        private String focusNodeId;
        private final Set<String> checked = new LinkedHashSet<>();

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked);
        }
    }
}
