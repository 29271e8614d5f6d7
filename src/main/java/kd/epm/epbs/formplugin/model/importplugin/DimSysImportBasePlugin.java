/*
 * Base plug-in for a two-tree member page: the right tree shows the target view's members, and
 * subclasses build the left source tree. Add copies the checked source nodes under the focused
 * target node through addNewTarNodes, Remove deletes the focused target node from both the cached
 * root and the control, and OK calls saveData. The target tree's root is kept in the cache used by
 * AbstractTreeBuilder, so a removal must update that cache as well as the control. The model,
 * dimension, target view and parent come from the form's custom parameters.
 */
package kd.epm.epbs.formplugin.model.importplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epbs.formplugin.model.DimMemTreeContext;
import kd.epm.epbs.formplugin.model.MemberShareTreeBuilder;

/**
 * 维度成员左右树页面：左侧源视图成员树勾选后移入右侧目标视图成员树的焦点节点下，确定时保存
 */
public abstract class DimSysImportBasePlugin extends AbstractBaseFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnadd", "btnremove", "btnok");
        this.addBasedataListener("srcview", "tarview");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("model", this.getFormCustomParam("modelId"));
        this.initTarViewData(this.getFormCustomParam("dimensionId"), this.getFormCustomParam("viewId"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnadd".equals(key)) {
            this.moveToTarget();
        } else if ("btnremove".equals(key)) {
            this.removeFromTarget();
        } else if ("btnok".equals(key)) {
            this.saveData();
        }
    }

    protected DimTypeBean getDimType() {
        // Reads the dimension from the form parameters rather than from the chosen views.
        Long dimensionId = this.getFormCustomParam("dimensionId");
        return this.getModelCache().getDimTypeByDimensionId(dimensionId);
    }

    protected Long getSrcViewId() {
        return IDUtils.toLong2(this.getModel().getValue("srcview"));
    }

    protected Long getTarViewId() {
        return IDUtils.toLong2(this.getModel().getValue("tarview"));
    }

    protected Long getViewGpId() {
        return this.getFormCustomParam("parent");
    }

    protected void initTarViewData(Long dimensionId, Long tarViewId) {
        this.getModel().setValue("tarview", tarViewId);
        DimMemTreeContext cxt = new DimMemTreeContext(this.getModelId(), dimensionId, tarViewId);
        new MemberShareTreeBuilder<>(cxt).buildTree((TreeView) this.getControl("treeright"));
    }

    protected abstract void initSrcViewTree();

    protected abstract void addNewTarNodes(TreeNode tarRoot, TreeNode tarNode, List<?> srcSelectTreeNodeIds);

    protected abstract void saveData();

    @SuppressWarnings("unchecked")
    protected TreeNode buildNewNode(TreeNode srcNode, TreeNode tarNode) {
        // The source data is copied so the source tree's node stays untouched; refmember keeps any
        // existing reference, otherwise it points at the source node id, which must then parse as
        // a long.
        Map<String, Object> data = new HashMap<>((Map<String, Object>) srcNode.getData());
        if (data.get("refmember") == null) {
            data.put("refmember", Long.valueOf(srcNode.getId()));
        }
        data.put("isNew", true);
        // The new node's parent is the target node and its id joins the target and source ids, so
        // target 5 and source 12 give "5_12", and one source member can sit under several targets.
        TreeNode treeNode = new TreeNode(tarNode.getId(), tarNode.getId() + "_" + srcNode.getId(), srcNode.getText());
        treeNode.setData(data);
        return treeNode;
    }

    protected boolean backCheck(TreeNode tarRoot, TreeNode selectTreeNode) {
        // Subclasses may override this to add checks; the base only rejects an empty or dataless
        // selection and shows a tip.
        if (selectTreeNode == null || selectTreeNode.getData() == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要移除的成员。", "DimSysImportBasePlugin_1", "epm-epbs-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private void moveToTarget() {
        TreeView srcTree = this.getControl("treeleft");
        TreeView tarTree = this.getControl("treeright");
        // The ids of the checked source nodes are moved, not the focused one.
        List<String> checkedIds = srcTree.getTreeState().getCheckedNodeIds();
        TreeNode tarRoot = AbstractTreeBuilder.getRootWithCache(tarTree);
        TreeNode tarNode = getFocusNode(tarTree, tarRoot);
        // Nothing moves unless at least one source is checked and the focused target exists in the
        // cached root with data.
        if (checkedIds.isEmpty() || tarNode == null || tarNode.getData() == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选源成员并选择目标成员。", "DimSysImportBasePlugin_0", "epm-epbs-formplugin", new Object[0]));
            return;
        }
        this.addNewTarNodes(tarRoot, tarNode, checkedIds);
    }

    private void removeFromTarget() {
        TreeView tarTree = this.getControl("treeright");
        TreeNode tarRoot = AbstractTreeBuilder.getRootWithCache(tarTree);
        TreeNode selectNode = getFocusNode(tarTree, tarRoot);
        // The cached root is updated and cached again before the control deletes the node, keeping
        // the cache and the display in step.
        if (this.backCheck(tarRoot, selectNode) && selectNode != null && selectNode.getData() != null) {
            tarRoot.deleteChildNode(selectNode.getId());
            AbstractTreeBuilder.cacheNode(tarTree, tarRoot);
            tarTree.deleteNode(selectNode.getId());
        }
    }

    private static TreeNode getFocusNode(TreeView tree, TreeNode root) {
        // Focus is resolved against the cached root, so a node missing from the cache yields null.
        return root == null ? null : root.getTreeNode(tree.getTreeState().getFocusNodeId());
    }
}
