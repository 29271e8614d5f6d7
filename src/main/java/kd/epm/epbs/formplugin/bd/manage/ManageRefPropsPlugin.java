/*
 * Runs a modal picker that shows the fields of an entity, or of a table given as a name-to-label
 * map, as a checkable tree, and gathers the chosen fields in the ftargetprops entry. A caller
 * opens it through openF7 or openEpdmDataModel. Their custom parameters choose the tree source,
 * the preselected ids and the multi flag, and callers may also pass locked ids. afterCreateNewData
 * builds the tree, stores it and the checked ids as JSON in the page cache, and fills the entry.
 * Later tree check, tree click, remove and double-click events reread that cache and keep the
 * entry rows and the cached ids in step. OK returns the row ids and display texts to the parent
 * and closes the form.
 */
package kd.epm.epbs.formplugin.bd.manage;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.control.EpbsControlUtils;

/**
 * Holds no instance fields, so all state shared between events lives in the page cache and the
 * form's data model.
 */
public class ManageRefPropsPlugin extends AbstractFormPlugin implements RowClickEventListener, TreeNodeCheckListener,
    TreeNodeClickListener {
    private static final String F_TARGET_PROPS = "ftargetprops";
    private static final String FIELD_TREE = "fieldtree";
    /**
     * Page cache key for a JSON list of the tree ids checked after the last check or remove.
     * treeNodeCheck compares it with the current tree state to find what changed.
     */
    private static final String CHECK_NODES = "checkNodes";
    private static final String FTNAME = "ftname";
    private static final String FTDISPLAYNAME = "ftdisplayname";
    private static final String BTNOK = "btnok";
    private static final String BTNREMOVE = "btnremove";

    /**
     * Key of the search control bound to the field tree in initialize; protected so subclasses can
     * refer to it.
     */
    protected static final String SEARCH = "searchap";

    @Override
    public void initialize() {
        // OK and remove buttons both route to click, which dispatches on the control key.
        this.addClickListeners(new String[]{BTNOK, BTNREMOVE});
        EntryGrid grid = (EntryGrid)this.getControl(F_TARGET_PROPS);
        grid.addRowClickListener(this);

        TreeView fieldtree = (TreeView)this.getView().getControl(FIELD_TREE);
        fieldtree.addTreeNodeCheckListener(this);
        fieldtree.addTreeNodeClickListener(this);
        EpbsControlUtils.addTreeSearchListener(this.getView(), FIELD_TREE, SEARCH);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A non-empty entityNumber selects the entity-property tree; otherwise the table name and
        // fieldMap parameters set by openEpdmDataModel are used.
        String entityNumber = (String)this.getView().getFormShowParameter().getCustomParam("entityNumber");

        TreeNode root;
        if (StringUtils.isNotEmpty(entityNumber)) {
            root = initByEntityNumber(entityNumber);
        } else {
            root = initByTable();
        }

        // A root with no children leaves the tree empty, the entry untouched and nothing cached,
        // so later events would find no cached tree.
        if (root.getChildren() != null) {
            // 构建虚拟根节点
            List<TreeNode> childNodes = new ArrayList<>(root.getChildren().size());
            childNodes.addAll(root.getChildren());
            for (TreeNode node : childNodes) {
                // Direct children are re-parented to the root id so the root shows as the single
                // top node above them.
                node.setParentid(root.getId());
            }
            TreeView tree = (TreeView)this.getView().getControl(FIELD_TREE);
            tree.addNode(root);
            tree.setMulti(isMulti());

            // 获取已绑定的指标
            Object value = this.getView().getFormShowParameter().getCustomParams().get("value");
            // A missing or blank value is treated as no preselection. Otherwise it must be a list
            // of node ids.
            if (value == null || StringUtils.isBlank(value)) {
                value = new ArrayList<String>();
            }
            List<String> refProps = (List<String>)value;

            // 设置默认选中的节点
            List<String> checkNodeIds = Lists.newArrayListWithExpectedSize(refProps.size());
            List<TreeNode> checkNodes = Lists.newArrayListWithExpectedSize(refProps.size());

            // Ids not found anywhere in the tree are skipped, so stale preselections neither get
            // checked nor produce entry rows.
            for (String nodeId : refProps) {
                TreeNode node = nodeId == null ? null : root.getTreeNode(nodeId, 16);// 16表示遍历所有节点
                if (node != null) {
                    checkNodeIds.add(nodeId);
                    checkNodes.add(node);
                }
            }
            tree.checkNodes(checkNodes);
            // The serialized tree and the initial checked ids are what treeNodeCheck and
            // treeNodeClick later deserialize. If this put is skipped, those handlers have no tree
            // to look nodes up in.
            this.getPageCache().put(FIELD_TREE, SerializationUtils.toJsonString(root));
            this.getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(checkNodeIds));

            IDataModel model = this.getModel();
            // Existing rows are cleared first, then one row per found id is added in the order of
            // the value list. A duplicate id in that list yields a duplicate row.
            model.deleteEntryData(F_TARGET_PROPS);
            for (String name : refProps) {
                TreeNode child = root.getTreeNode(name, 16);
                if (child != null) {
                    int rowindex = model.createNewEntryRow(F_TARGET_PROPS);
                    model.setValue(FTNAME, child.getId(), rowindex);
                    model.setValue(FTDISPLAYNAME, child.getText(), rowindex);
                }
            }

            // Only first-level nodes are expanded; deeper entry nodes stay collapsed.
            List<TreeNode> children = root.getChildren();
            if (children != null) {
                for (TreeNode child : children) {
                    tree.expand(child.getId());
                }
            }
            defaultLockNodes(root);
        }

    }

    /**
     * A missing multi parameter means multi-select; any other value is passed to D.x, whose result
     * decides.
     */
    private boolean isMulti() {
        Object multi = this.getView().getFormShowParameter().getCustomParam("multi");
        if (multi == null) {
            return true;
        }
        return D.x(multi);
    }

    protected TreeNode initByEntityNumber(String entityNumber) {
        // Child entities are included and entry fields get their entry key as id prefix.
        // rmNoDbFieldNode relies on that naming, for example entry entryentity with field amount
        // gives node id entryentity.amount.
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setCurrentEntity(entityNumber);
        option.setIncludeChildEntity(true);
        option.setIncludeBDPropPK(true);
        option.setIncludeEntryEntityAsKeyPrefix(true);
        option.setOnlyPhysicsField(true);

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // 构建根节点
        final TreeNode root = FormTreeBuilder.buildDynamicPropertyTree(dataEntityType, option);

        // The id node is added before pruning; the id property is then kept by rmNoDbFieldNode
        // only if it has an alias or is a locale property.
        ensureIdFieldNode(dataEntityType, root);

        rmNoDbFieldNode(dataEntityType, root, "");

        AbstractTreeBuilder.cacheNode((TreeView)this.getView().getControl(FIELD_TREE), root);
        return root;
    }

    /**
     * 确保根节点下存在id字段节点，缺失时插入到首位
     */
    protected void ensureIdFieldNode(DynamicObjectType dataEntityType, TreeNode root) {
        // Inserts the node at index 0 only when the entity declares an id property and no node
        // with id "id" exists at any depth; null inputs leave the tree unchanged.
        if (root == null || dataEntityType == null) {
            return;
        }
        IDataEntityProperty idProperty = dataEntityType.getProperties().get("id");
        if (idProperty == null) {
            return;
        }

        if (root.getTreeNode("id", 16) == null) {
            TreeNode idNode = new TreeNode(root.getId(), "id", idProperty.getName());
            root.addChild(0, idNode);
        }
    }

    /**
     * Walks the entity's properties and deletes tree nodes for those that have no table column.
     * prefix is "" at the top level, and inside an entry it is the entry name plus a dot, so
     * deletions hit the prefixed node ids. A null root, such as an entry node the builder did not
     * create, ends that branch.
     */
    protected void rmNoDbFieldNode(DynamicObjectType dataEntityType, TreeNode root, String prefix) {
        if (root == null) {
            return;
        }

        for (IDataEntityProperty property : dataEntityType.getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObjectType dynamicCollectionItemPropertyType =
                    ((EntryProp)property).getDynamicCollectionItemPropertyType();

                // 分录没有对应的物理表时移除整个分录节点
                if (StringUtils.isBlank(((EntryProp)property).getDynamicCollectionItemPropertyType().getAlias())) {
                    // Without an alias the entry has no physical table, so its node and all of its
                    // field nodes go at once and its properties are not visited.
                    root.deleteChildNode(prefix + property.getName());
                    continue;
                }

                // The entry's own node becomes the root for the recursive call, with its name and
                // a dot appended to the prefix.
                rmNoDbFieldNode(dynamicCollectionItemPropertyType, root.getTreeNode(prefix + property.getName()),
                    prefix + property.getName() + ".");
                continue;
            }

            // Locale properties are kept even with a blank alias; every other property with a
            // blank alias has its node removed.
            if ((property instanceof DynamicLocaleProperty)
                || !StringUtils.isBlank(property.getAlias())) {
                continue;
            }
            root.deleteChildNode(prefix + property.getName());
        }
    }

    protected TreeNode initByTable() {
        String tableName = (String)this.getView().getFormShowParameter().getCustomParam("tableName");
        Map<String, String> fieldMap = (Map<String, String>)this.getView().getFormShowParameter().getCustomParam("fieldMap");
        // Root id and text are both the table name with an empty parent id. Each fieldMap key
        // becomes a child id and its value the label, in the map's iteration order.
        final TreeNode root = new TreeNode("", tableName, tableName);
        fieldMap.forEach((fieldName, value) -> {
            TreeNode child = new TreeNode(tableName, fieldName, value);
            root.addChild(child);
        });
        AbstractTreeBuilder.cacheNode((TreeView)this.getView().getControl(FIELD_TREE), root);
        return root;
    }

    /**
     * Marks preselected ids that the caller locked through lockValues as disabled; ids not in the
     * tree are ignored.
     */
    private void defaultLockNodes(TreeNode root) {
        List<String> lockNodeNumber = getDefaultNodeNumbers();

        for (String nodeNumber : lockNodeNumber) {
            TreeNode node = root.getTreeNode(nodeNumber, 16);
            if (node != null) {
                node.setDisabled(true);
            }
        }
    }

    private List<String> getDefaultNodeNumbers() {
        Object lockValues = this.getView().getFormShowParameter().getCustomParams().get("lockValues");
        // Same blank-to-empty-list handling as the value parameter, so a missing lockValues means
        // nothing is locked.
        if (lockValues == null || StringUtils.isBlank(lockValues)) {
            lockValues = new ArrayList<String>();
        }
        return (List<String>)lockValues;
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        Control source = (Control)evt.getSource();
        // Double-clicking a row of the target entry removes the selected rows, the same as the
        // remove button.
        if (F_TARGET_PROPS.equals(source.getKey())) {
            delete();
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if (BTNREMOVE.equals(key)) {
            delete();
        } else if (BTNOK.equals(key)) {
            returnData();
        }
    }

    /*
     * 节点点击事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // 是否是多选
        if (isMulti()) {
            // Single-select only: in multi mode selection is driven by check events instead.
            return;
        }
        TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(FIELD_TREE),
            TreeNode.class);
        TreeView tree = (TreeView)this.getView().getControl(FIELD_TREE);
        String selectId = tree.getTreeState().getFocusNodeId();
        // The focused node id is resolved against the cached tree. If it is not found, the entry
        // is still cleared and no row is added.
        TreeNode node = root.getTreeNode(selectId, 16);
        if (!canSelect(node)) {
            return;
        }
        IDataModel model = this.getModel();
        // Single-select keeps at most one row, so any previous choice is replaced.
        model.deleteEntryData(F_TARGET_PROPS);
        if (node != null) {
            int row = model.createNewEntryRow(F_TARGET_PROPS);
            model.setValue(FTNAME, node.getId(), row);
            model.setValue(FTDISPLAYNAME, node.getText(), row);
        }
    }

    /**
     * Only a node with children can be refused, and only when OnlySelectLeaf is set. A null node
     * counts as selectable.
     */
    private boolean canSelect(TreeNode node) {
        boolean result = true;
        if (node != null && node.getChildren() != null) {
            if (onlyLeaf()) {
                result = false;
            }
        }
        return result;
    }

    private boolean onlyLeaf() {
        Object paramVal = this.getView().getFormShowParameter().getCustomParam("OnlySelectLeaf");
        // Only the String "true" enables leaf-only mode; a Boolean true does not equal it.
        return "true".equals(paramVal);
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(FIELD_TREE),
            TreeNode.class);
        TreeView tree = (TreeView)this.getView().getControl(FIELD_TREE);
        // Current checked ids from the tree, compared below with the ids cached after the previous
        // event to find what changed.
        List<String> currChecks = tree.getTreeState().getCheckedNodeIds();

        List<String> checkNodes =
            (List<String>)SerializationUtils.fromJsonString(this.getPageCache().get(CHECK_NODES), List.class);

        TreeNode node;
        IDataModel model = this.getModel();
        if (evt.getChecked()) {
            // On check, removeAll leaves only the newly checked ids. For example, cached [a,b] and
            // current [a,b,c] leave [c], and leaf c gets one row. An empty cache means every
            // checked id is new.
            if (checkNodes.isEmpty() || currChecks.removeAll(checkNodes)) {
                for (String id : currChecks) {
                    node = root.getTreeNode(id, 16);
                    // Only leaf nodes become rows; a checked parent adds nothing itself.
                    if (node != null && node.getChildren() == null) {
                        int row = model.createNewEntryRow(F_TARGET_PROPS);
                        model.setValue(FTNAME, node.getId(), row);
                        model.setValue(FTDISPLAYNAME, node.getText(), row);
                    }
                }
            }
        } else if (currChecks.isEmpty() || checkNodes.removeAll(currChecks)) {
            for (int i = 0; i < checkNodes.size(); ++i) {
                node = root.getTreeNode(checkNodes.get(i), 16);
                if (node != null && node.getChildren() != null) {
                    // Parent ids are dropped, and i is stepped back so the element shifted into
                    // this index is not skipped.
                    checkNodes.remove(i);
                    i--;
                }
            }

            List<Integer> list = Lists.newArrayListWithExpectedSize(16);
            int entryRowCount = model.getEntryRowCount(F_TARGET_PROPS);
            // Matching row indices are gathered from last to first before deleting them in one
            // call.
            for (int i = entryRowCount - 1; i >= 0; --i) {
                if (checkNodes.contains(model.getValue(FTNAME, i))) {
                    list.add(i);
                }
            }
            int[] rows = list.stream().mapToInt(Integer::valueOf).toArray();
            model.deleteEntryRows(F_TARGET_PROPS, rows);
        }

        // The cache is refreshed from the tree in both branches so the next event diffs against
        // this state.
        this.getPageCache().put(CHECK_NODES,
            SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));
    }

    protected void returnData() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(F_TARGET_PROPS);
        List<String> fieldList = new ArrayList<>(entryEntity.size());
        List<String> fieldNameList = new ArrayList<>(entryEntity.size());
        entryEntity.forEach(row -> {
            fieldList.add(row.getString(FTNAME));
            fieldNameList.add(row.getString(FTDISPLAYNAME));
        });
        // More than 50 rows shows a tip and keeps the form open without returning anything.
        if (50 < fieldList.size()) {
            this.getView()
                .showTipNotification(String
                    .format(ResManager
                        .loadKDString("选入字段不能大于“%s”，请重新选择。", "ManageRefPropsPlugin_1",
                            "epm-epbs-formplugin", new Object[0]),
                        50));
            return;
        }

        Map<String, Object> para = new HashMap<>();
        // The two lists are parallel, indexed by entry row order, so position n in RefProps pairs
        // with position n in RefPropNames.
        para.put("RefProps", fieldList);
        para.put("RefPropNames", fieldNameList);
        this.getView().returnDataToParent(para);
        this.getView().close();
    }

    private void delete() {
        AbstractGrid grid = this.getView().getControl(F_TARGET_PROPS);
        int[] rows = grid.getEntryState().getSelectedRows();
        // With no selected rows, a tip is shown and nothing changes.
        if (rows == null || rows.length == 0) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选择移除的行", "ManageRefPropsPlugin_2",
                    "epm-epbs-formplugin", new Object[0]));
            return;
        }

        // 禁用的行不允许删除
        List<String> defaultNodeNumbers = getDefaultNodeNumbers();
        // If any selected row holds a locked id, the whole removal is abandoned without a message,
        // even for the unlocked rows among them.
        OptionalInt defaultRowIndex = Arrays.stream(rows)
            .filter(row -> defaultNodeNumbers.contains(this.getModel().getValue(FTNAME, row))).findAny();
        if (defaultRowIndex.isPresent()) {
            return;
        }

        IDataModel model = this.getModel();
        List<String> nodeIds = new ArrayList<>();
        for (int i = 0; i < rows.length; ++i) {
            int row = rows[i];
            // Negative indices add no id to uncheck, but the full rows array is still passed to
            // deleteEntryRows.
            if (row >= 0) {
                nodeIds.add((String)model.getValue(FTNAME, row));
            }
        }

        model.deleteEntryRows(F_TARGET_PROPS, rows);
        TreeView tree = (TreeView)this.getView().getControl(FIELD_TREE);
        // Unchecking the removed ids keeps tree and entry in step, and the cache is then rewritten
        // from the tree state.
        tree.uncheckNodes(nodeIds);

        this.getPageCache().put(CHECK_NODES,
            SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));
    }

    public static void openF7(AbstractFormPlugin plugin, String caption, String entityNumber, List<String> value,
        String actionId, boolean multiCheck) {
        // Same as the full overload with no extra custom parameters.
        openF7(plugin, caption, entityNumber, value, actionId, multiCheck, null);
    }

    /**
     * 以模态方式打开实体属性选择界面，实体编码为空时不打开
     * 
     * @param plugin 发起打开的插件
     * @param caption 界面标题
     * @param entityNumber 要展示属性的实体编码
     * @param value 默认勾选的节点
     * @param actionId 界面关闭后的回调标识
     * @param multiCheck 是否支持多选
     * @param customParam 额外传入的自定义参数
     */
    public static void openF7(AbstractFormPlugin plugin, String caption, String entityNumber, List<String> value,
        String actionId, boolean multiCheck, Map<String, Object> customParam) {
        if (!StringUtils.isEmpty(entityNumber)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(caption);
            showParameter.setFormId("epbs_basedatapropertyref");
            if (customParam != null) {
                // Extra parameters are copied first, so the value, entityNumber and multi set next
                // overwrite any entries with those keys.
                showParameter.getCustomParams().putAll(customParam);
            }
            showParameter.setCustomParam("value", value);
            showParameter.setCustomParam("entityNumber", entityNumber);
            showParameter.setCustomParam("multi", multiCheck);
            showParameter.setParentFormId(plugin.getView().getEntityId());
            // The opening plugin receives the close callback under actionId, with the RefProps and
            // RefPropNames map that returnData sends back.
            CloseCallBack closeCallBack = new CloseCallBack(plugin, actionId);
            showParameter.setCloseCallBack(closeCallBack);
            plugin.getView().showForm(showParameter);
        }
    }

    /**
     * 按表名及其字段打开字段树选择界面
     */
    public static void openEpdmDataModel(AbstractFormPlugin plugin, String caption, String tableName,
        Map<String, String> fieldMap, List<String> value, String actionId, boolean multiCheck) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(caption);
        showParameter.setFormId("epbs_basedatapropertyref");
        // No entityNumber is set, so afterCreateNewData takes the table branch. Unlike openF7,
        // this form opens with no check on the table name.
        showParameter.setCustomParam("value", value);
        showParameter.setCustomParam("tableName", tableName);
        showParameter.setCustomParam("fieldMap", fieldMap);
        showParameter.setCustomParam("multi", multiCheck);
        showParameter.setParentFormId(plugin.getView().getEntityId());
        CloseCallBack closeCallBack = new CloseCallBack(plugin, actionId);
        showParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(showParameter);
    }
}
