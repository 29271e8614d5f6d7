/*
 * Queries the context's entity as a DataSet with the combined select and fill fields, makes one
 * node per row with every field in its data map, then links nodes by parent id in a second pass.
 * Subclasses change where a row hangs by overriding getParentId, and the node content by
 * overriding newTreeNode or formatTreeNodeDataFieldValue.
 */
package kd.epm.epbs.common.tree;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Builds the tree from the context's entity, hanging each row under its "parent"; rows whose
 * parent is not loaded hang under a root node with id "0".
 */
public class SimpleDynamicTreeBuilder<T extends DynamicTreeContext> extends AbstractTreeBuilder<T> {
    /**
     * Rebuilt on every init, so one builder can build again after the context changes.
     */
    private final Set<String> fields = new LinkedHashSet<>();

    public SimpleDynamicTreeBuilder(T cxt) {
        super(cxt);
    }

    protected SimpleDynamicTreeBuilder() {
    }

    @Override
    protected void init() {
        fields.clear();
        // Fields are trimmed so "id, name" works; duplicates across both sources are dropped by
        // the set.
        for (String field : _cxt.getSelectFields().split(",")) {
            fields.add(field.trim());
        }
        fields.addAll(_cxt.getFillNodeFields());
    }

    @Override
    protected void createTreeNode() {
        root = new TreeNode("", "0", ResManager.loadKDString("全部", "SimpleDynamicTreeBuilder_0", "epm-epbs-common", new Object[0]));
        // Keyed by id, so a later row with the same id replaces the earlier node while keeping its
        // first position.
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), _cxt.getBaseEntityId(), String.join(",", fields), _cxt.getqFilters(), _cxt.getOrderby());
        for (Row row : dataSet) {
            TreeNode node = newTreeNode(row);
            nodes.put(node.getId(), node);
        }
        // A separate pass so a parent row that comes after its child in the query order is still
        // found.
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(node.getParentid());
            // Example: a row with parent "7" when no row 7 was loaded is hung under root and its
            // parentid reset to "0", so parent walks from it reach root.
            if (parent == null) {
                parent = root;
                node.setParentid(root.getId());
            }
            parent.addChild(node);
        }
    }

    protected TreeNode newTreeNode(Row row) {
        // The text comes from getShowText, so name, and number for NUMNAME, must be among the
        // selected fields.
        TreeNode node = new TreeNode(getParentId(row), row.getString("id"), TreeBuilderUtils.getShowText(_cxt.getShowTypeEnum(), row));
        node.setData(formatTreeNodeDataFieldValue(row));
        return node;
    }

    protected String getParentId(Row row) {
        return row.getString("parent");
    }

    protected Map<String, Object> formatTreeNodeDataFieldValue(Row row) {
        Map<String, Object> data = new HashMap<>();
        for (String field : fields) {
            // Values are kept as the row returns them, under the trimmed field names.
            data.put(field, row.get(field));
        }
        return data;
    }
}
