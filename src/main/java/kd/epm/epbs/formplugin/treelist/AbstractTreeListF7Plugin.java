/*
 * Base for list F7 forms with a left tree that drives a bill list. Like the left-tree plugin, it
 * builds the tree from a subclass context on new data, wires the treesearch enter key and the
 * previous and next search buttons, and stores the clicked node id in the page cache. Each node
 * click then clears the selection of billlistap and refreshes it, a step subclasses may override.
 */
package kd.epm.epbs.formplugin.treelist;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.BillList;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.formplugin.listf7.AbstractListF7Plugin;

public abstract class AbstractTreeListF7Plugin<T extends DynamicTreeContext> extends AbstractListF7Plugin implements TreeNodeClickListener, LeftTreeSearch {
    /**
     * Has the same value as AbstractLeftTreeF7Plugin.NODE_ID but is a separate field, so changing
     * one does not change the other.
     */
    protected static String NODE_ID = "nodeId";
    public static final String TREEVIEWAP = "treeviewap";

    @Override
    public void initialize() {
        super.initialize();
        TreeView tv = (TreeView) this.getView().getControl(TREEVIEWAP);
        tv.addTreeNodeClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search searchap = this.getView().getControl("treesearch");
        // The search box is optional; forms without treesearch skip the enter listener but still
        // register the search buttons.
        if (searchap != null){
            searchap.addEnterListener(evt -> {
                String text = evt.getText().trim();
                TreeView treeView = (TreeView) this.getView().getControl(TREEVIEWAP);
                leftSearch(treeView, text);
            });
        }
        this.addClickListeners("searchbefore", "searchnext");
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("searchbefore".equals(key) || "searchnext".equals(key)) {
            TreeView treeView = (TreeView) this.getView().getControl(TREEVIEWAP);
            leftSearchNext(treeView, key);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化树形列表
        initTree();
    }

    protected final void initTree() {
        TreeView tv = (TreeView) this.getView().getControl(TREEVIEWAP);
        String focusNodeId = tv.getTreeState().getFocusNodeId();
        T context = getDynamicTreeContext();
        // A focus id already set by the subclass context wins; only an empty one is filled from
        // the tree state, e.g. context "100" and tree focus "200" keeps "100". Unlike
        // getFocusNodeId, the page cache is not consulted here.
        if (!StringUtils.isNotEmpty(context.getFocusTreeId())) {
            context.setFocusTreeId(focusNodeId);
        }

        AbstractTreeBuilder<?> treeBuilder = getTreeBuilder(context);
        treeBuilder.buildTree(tv).nodeClick();
    };

    /**
     * 获取树构造器的上下文，如用户信息等
     */
    protected abstract <T extends DynamicTreeContext> T getDynamicTreeContext();

    /**
     * 获取树构造器，根据业务情况重写
     */
    protected AbstractTreeBuilder getTreeBuilder(T context) {
        return new SimpleDynamicTreeBuilder(context);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        BillList billList = this.getControl("billlistap");
        Object nodeId = evt.getNodeId();
        // The node id is cached before the refresh, so anything the refresh reads from the page
        // cache sees the new node.
        getPageCache().put(NODE_ID,(String) nodeId);
        refreshLeftBillIst(billList);
    }

    /**
     * 刷新右侧列表，默认为清除当前选择行
     */
    protected void refreshLeftBillIst(BillList billList) {
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * 获取树节点的数据
     * @param nodeId 节点编号
     */
    protected Map<String, Object> getNodeData(String nodeId) {
        // Returns null when AbstractTreeBuilder has no cached root or the id is not a node of it.
        TreeView tree = this.getView().getControl(TREEVIEWAP);
        TreeNode root = AbstractTreeBuilder.getRootWithCache(tree);
        Map<String, Object> nodeData = null;
        if (root != null) {
            TreeNode treeNode = root.getTreeNode(nodeId);
            if (treeNode != null) {
                nodeData = (Map<String, Object>) treeNode.getData();
            }
        }
        return nodeData;
    }
    /**
     * Public here, so outside callers can read the current node: the tree state focus first, else
     * the id from the last node click, else null.
     */
    public String getFocusNodeId() {
        TreeView tree = this.getControl(TREEVIEWAP);
        String focusNodeId = tree.getTreeState().getFocusNodeId();
        if (focusNodeId == null){
            focusNodeId = this.getPageCache().get(NODE_ID);
        }
        return focusNodeId;
    }
}
