/*
 * Base for forms with a left tree view: subclasses supply a tree context, and on new data initTree
 * builds the tree with a builder and then triggers a node click on it. Node clicks record the node
 * id in the page cache under NODE_ID, which getFocusNodeId falls back to and IGroupTreePlugin
 * reads as the group id. Pressing enter in treesearch, or the searchbefore and searchnext buttons,
 * delegate to the LeftTreeSearch methods.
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
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public abstract class AbstractLeftTreeF7Plugin<T extends DynamicTreeContext> extends AbstractBaseFormPlugin implements TreeNodeClickListener, LeftTreeSearch {
    /**
     * Page cache key for the last clicked node; IGroupTreePlugin reads it through this class, so
     * both sides share this one value.
     */
    public static String NODE_ID = "nodeId";

    public static final String TREEVIEWAP = "treeviewap";

    @Override
    public void initialize() {
        super.initialize();
        // Registers this plugin itself, so clicks on the tree view call treeNodeClick below.
        TreeView tv = (TreeView) this.getView().getControl(TREEVIEWAP);
        tv.addTreeNodeClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search searchap = this.getView().getControl("treesearch");
        searchap.addEnterListener(evt -> {
            // The text is trimmed before searching, so surrounding spaces do not change the match.
            String text = evt.getText().trim();
            TreeView treeView = (TreeView) this.getView().getControl(TREEVIEWAP);
            leftSearch(treeView, text, true);
        });

        this.addClickListeners("searchbefore", "searchnext");
    }



    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化树形列表
        initTree();
    }

    protected final void initTree() {
        TreeView tv = (TreeView) this.getView().getControl(TREEVIEWAP);
        T context = getDynamicTreeContext();
        // Focus is set before the builder is made, so the built tree uses the tree state focus or,
        // failing that, the cached node.
        context.setFocusTreeId(getFocusNodeId());
        AbstractTreeBuilder<?> treeBuilder = getTreeBuilder(context);
        treeBuilder.buildTree(tv).nodeClick();
    };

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

    protected abstract T getDynamicTreeContext();

    protected AbstractTreeBuilder getTreeBuilder(T context) {
        return new SimpleDynamicTreeBuilder(context);
    }


    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        getPageCache().put(NODE_ID,(String) nodeId);
    }

    /**
     * Looks the node up in the root held by AbstractTreeBuilder's cache; returns null when no root
     * is cached or the id is not in the tree.
     */
    protected Map<String, Object> getNodeData(String nodeId) {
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

    protected String getFocusNodeId() {
        TreeView tree = this.getControl(TREEVIEWAP);
        String focusNodeId = tree.getTreeState().getFocusNodeId();
        // Tree state wins; the page cache value from the last treeNodeClick is the fallback, and
        // the result is null when neither has one.
        if (focusNodeId == null){
            focusNodeId = this.getPageCache().get(NODE_ID);
        }
        return focusNodeId;
    }




}
