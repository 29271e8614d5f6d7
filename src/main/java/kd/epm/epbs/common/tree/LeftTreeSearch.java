/*
 * Finds nodes whose text contains a search string in the tree cached by AbstractTreeBuilder and
 * steps through them. leftSearch must run first: it stores the match ids and click flag, and
 * showSearchNode stores the current index, which leftSearchNext reads to move forward or back with
 * wraparound.
 */
package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

/**
 * Search over the cached tree: the matching node ids, the current index and whether a match is
 * also clicked are kept in the page cache for "searchbefore"/"searchnext".
 */
public interface LeftTreeSearch {
    String SEARCH_IDS = "leftSearchIds";
    String SEARCH_INDEX = "leftSearchIndex";
    String SEARCH_CLICK = "leftSearchClick";

    default void leftSearch(TreeView treeView, String text) {
        leftSearch(treeView, text, false);
    }

    default void leftSearch(TreeView treeView, String text, boolean click) {
        IPageCache pageCache = treeView.getView().getPageCache();
        TreeNode root = AbstractTreeBuilder.getRootWithCache(treeView);
        List<String> ids = new ArrayList<>();
        // A missing cached tree or empty text gives no matches and so the not-found tip; the root
        // itself is never searched, only its descendants.
        if (root != null && !text.isEmpty()) {
            for (TreeNode node : AbstractTreeBuilder.getAllChildNodes(root)) {
                // Case-sensitive substring match, collected in depth-first order.
                if (node.getText() != null && node.getText().contains(text)) {
                    ids.add(node.getId());
                }
            }
        }
        pageCache.put(SEARCH_IDS, SerializationUtils.toJsonString(ids));
        pageCache.put(SEARCH_CLICK, String.valueOf(click));
        showSearchNode(treeView, root, ids, 0);
    }

    default void leftSearchNext(TreeView treeView, String key) {
        IPageCache pageCache = treeView.getView().getPageCache();
        String json = pageCache.get(SEARCH_IDS);
        List<String> ids = json == null ? new ArrayList<>() : SerializationUtils.fromJsonString(json, List.class);
        TreeNode root = AbstractTreeBuilder.getRootWithCache(treeView);
        // Ids whose nodes are no longer in the cached tree are dropped before stepping, so the
        // list can shrink between calls.
        ids.removeIf(id -> root == null || root.getTreeNode(id) == null);
        // The stored index is read only when matches remain.
        int index = ids.isEmpty() ? 0 : Integer.parseInt(pageCache.get(SEARCH_INDEX));
        // Adding size-1 and then taking the remainder steps back one. Example: 3 ids at index 0:
        // "searchbefore" gives (0+2)%3=2, any other key gives 1.
        index += "searchbefore".equals(key) ? ids.size() - 1 : 1;
        showSearchNode(treeView, root, ids, ids.isEmpty() ? 0 : index % ids.size());
    }

    default void showSearchNode(TreeView treeView, TreeNode root, List<String> ids, int index) {
        IPageCache pageCache = treeView.getView().getPageCache();
        if (ids.isEmpty()) {
            treeView.getView().showTipNotification(ResManager.loadKDString("没有找到匹配的节点。", "LeftTreeSearch_0", "epm-epbs-common", new Object[0]));
            return;
        }
        // Stored before focusing so the next leftSearchNext starts from this match.
        pageCache.put(SEARCH_INDEX, String.valueOf(index));
        // The click flag is the one stored by the last leftSearch, kept as "true" or "false".
        TreeBuilderUtils.focusNode(treeView, root, root.getTreeNode(ids.get(index)), Boolean.parseBoolean(pageCache.get(SEARCH_CLICK)));
    }
}
