/*
 * Lets a user copy members from a source dimension view into a target view as shared members. The
 * left tree (treeleft) shows the source view's members that the user may manage. Checking a node
 * there checks its whole subtree. addNewTarNodes copies each topmost selected node, with its
 * descendants, under the chosen node of the right tree (treeright) and marks its text as shared.
 * On save, the target tree is read back from its cached root, and new shared nodes sitting
 * directly under a non-shared member become share records. These are saved in a new transaction
 * that also drops the member cache and updates the OLAP base; the operation log, view close and
 * timing metric follow.
 */
package kd.epm.epbs.formplugin.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.TipsSupport;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelInitHelper;
import kd.epm.epbs.business.model.member.MemberShareHelper;
import kd.epm.epbs.business.model.member.bean.ShareMember;
import kd.epm.epbs.business.model.view.bean.vo.MemberVO;
import kd.epm.epbs.business.permission.data.helper.DimMemManagerPermHelper;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MemberRefTypeEnum;
import kd.epm.epbs.common.metrics.BizMetricsServiceHelper;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.TreePropEnum;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.formplugin.model.importplugin.DimSysImportBasePlugin;

/**
 * @description: 选择成员进行共享
 */
public class MemberShareFormPlugin extends DimSysImportBasePlugin implements BeforeF7SelectListener, TreeNodeCheckListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TreeView srcTreeView = (TreeView) this.getView().getControl("treeleft");
		TreeView tarTreeView = (TreeView) this.getView().getControl("treeright");
		// Both trees send check events to treeNodeCheck, which only acts on events from treeleft.
		srcTreeView.addTreeNodeCheckListener(this);
		tarTreeView.addTreeNodeCheckListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String key = ((Control) beforeF7SelectEvent.getSource()).getKey();
		Long parent = (Long) this.getView().getFormShowParameter().getCustomParam("parent");
		// Both view pickers list only non-group views whose parent equals the form's custom
		// parameter parent; for a Period dimension the target picker is also limited to periodtype
		// "5".
		if ("srcview".equals(key) || "tarview".equals(key)) {
			QFilter qFilter = new QFilter("parent", "=", parent).and("isgroup","=",false);
			if ("tarview".equals(key) && this.getDimType().getDimTypeEnum() == DimTypeEnum.Period) {
				qFilter = qFilter.and("periodtype","=","5");
			}
			beforeF7SelectEvent.addCustomQFilter(qFilter);
			// 时间升序
			ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			formShowParameter.getListFilterParameter().setOrderBy("createtime");
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The caller's viewId parameter is written into srcview before the source tree is built.
		Long viewId = (Long) this.getView().getFormShowParameter().getCustomParam("viewId");
		this.getModel().setValue("srcview", viewId);
		this.initSrcViewTree();
	}

	@Override
	protected void initTarViewData(Long dimensionId, Long tarViewId) {
		// For a Period dimension the tarViewId argument is replaced by the first non-default view
		// of the dimension in the model cache, or 0 when there is none; other dimension types pass
		// the argument through unchanged.
		if (this.getDimType().getDimTypeEnum() == DimTypeEnum.Period) {
			// A Period dimension without a dimension id returns here, so the base class's target
			// initialisation is skipped entirely.
			if (IDUtils.isNull(dimensionId)) {
				return;
			}
			tarViewId = EpbsModelCacheHelper.get(this.getModelId()).getViewCollectionByDim(dimensionId).stream()
				.filter(a -> !a.isDefault()).map(a -> a.getId()).findFirst().orElseGet(() -> 0L);
			// 目标视图默认取第一个非默认视图
			// 增加提示信息
			TipsSupport tarViewControl = (TipsSupport) getControl("tarview");
			Tips tips = new Tips();
			tips.setContent(ResManager.getLocaleString("目标视图只可选明细期间类型为“自定义”的期间视图。","MemberShareFormPlugin_16", "epm-epbs-formplugin"));
			tips.setType("text");
			tarViewControl.addTips(tips);
		}
		super.initTarViewData(dimensionId, tarViewId);
	}

	@Override
	protected void initSrcViewTree() {
		Long dimensionId = (Long) this.getView().getFormShowParameter().getCustomParam("dimensionId");
		// Only members whose reftype is ADDNEW are offered, combined with the permission filter
		// for this model, dimension and source view; MemberShareTreeBuilder adds its own
		// dimension, view and permission filters on top.
		QFilter qFilter = new QFilter("reftype", "=", MemberRefTypeEnum.ADDNEW.getValue());
		qFilter.and(DimMemManagerPermHelper.getQf2Tree(getModelId(), dimensionId, getSrcViewId()));
		TreeView srcTreeView = (TreeView) this.getView().getControl("treeleft");
		DimMemTreeContext cxt=new DimMemTreeContext(getModelId(), dimensionId, getSrcViewId());
		cxt.setqFilters(qFilter.toArray());
		//支持多选
		cxt.addTreeBooleanProp(true, TreePropEnum.TREEVIEW_Multi);
		//不能选择根节点
		cxt.addTreeBooleanProp(false, TreePropEnum.TREENODE_CanSelectRoot);
		// The builder fills treeleft with members ordered by dseq and disables those outside the
		// user's permitted ids, which addNewTarNodes then skips.
		MemberShareTreeBuilder<DimMemTreeContext> memberMemTreeBuilder = new MemberShareTreeBuilder<>(cxt);
		memberMemTreeBuilder.buildTree(srcTreeView);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}

	/**
	 * Flattens the cached target tree into an id-to-node map, descendants first in traversal order
	 * and the root last; if an id appears twice the later node wins. getFirstLevelShareNodes uses
	 * it to look up each node's parent by id.
	 */
	protected Map<String, TreeNode> getTarNodeMap() {
		TreeView tarTree = (TreeView) this.getView().getControl("treeright");
		TreeNode tarRoot = AbstractTreeBuilder.getRootWithCache(tarTree);
		// 目标树的所有节点
		List<TreeNode> allChildNodes = MemberShareTreeBuilder.getAllChildNodes(tarRoot);
		allChildNodes.add(tarRoot);
		return allChildNodes.stream().collect(Collectors.toMap(TreeNode::getId, o -> o, (o1, o2) -> o2, LinkedHashMap::new));
	}

	/**
	 * Turns new shared nodes of the target tree into MemberVO records keyed by long number. A node
	 * qualifies only if its data has a non-null refmember, isNew is true, its parent is in the
	 * map, that parent has no refmember, and the parent id is found in the member cache. The
	 * records are grouped by parent number, and MemberShareHelper reduces them to the first-level
	 * share members of the view group.
	 */
	protected Collection<MemberVO> getFirstLevelShareNodes(Map<String, TreeNode> tarNodeMap, EpbsMemberCache memberCache) {
		Map<String, MemberVO> shareMemberExcelMap = new LinkedHashMap<>(16);
		for (TreeNode treeNode : tarNodeMap.values()) {
			Map<String, Object> data = (Map<String, Object>) treeNode.getData();
			if (data == null) {
				continue;
			}
			Long refMember = (Long) data.get("refmember");
			// 如果节点选中项是共享成员，找到被共享的成员数据
			if (refMember != null) {
				if (Objects.equals(data.get("isNew"), true)) {
					// 共享成员父级成员只能是非共享节点
					TreeNode parenNode = tarNodeMap.get(treeNode.getParentid());
					if (parenNode != null) {
						Map<String, Object> pData = (Map<String, Object>) parenNode.getData();
						// A parent with refmember set is itself shared, so new nodes nested under
						// another copied node produce no record here.
						if (pData.get("refmember") == null) {
							long parentId = Long.parseLong(parenNode.getId());
							MemberBean member = memberCache.getMember(parentId);
							if (member != null) {
								// 判断当前用户是否有父成员的权限，无权限不能共享
								DimMemManagerPermHelper.check(this.getModelId(), member.getDimensionId(), member.getId());
								// 封装父节点数据
								MemberVO parent = new MemberVO();
								parent.setId(parentId);
								parent.setLevel((Integer) pData.get("level"));
								parent.setNumber((String) pData.get("number"));
								parent.setLongNumber((String) pData.get("longnumber"));
								parent.setSeq(member.getDseq());
								parent.setViewId(member.getViewId());
								// 封装需要共享的数据
								MemberVO memberVO = new MemberVO();
								memberVO.setRefMemberId(refMember);
								memberVO.setNumber((String) data.get("number"));
								// For parent long number A!B and member number C the long number
								// is A!B!C; a later node with the same long number replaces the
								// earlier one in the map.
								memberVO.setLongNumber(parent.getLongNumber() + "!" + memberVO.getNumber());
								memberVO.setParentId(parent.getId());
								memberVO.setParent(parent);
								// 共享成员的父级编号
								memberVO.setParentNumber(parent.getNumber());
								memberVO.setShare(true);
								shareMemberExcelMap.put(memberVO.getLongNumber(), memberVO);
							}
						}
					}
				}
			}
		}

		// 计算第一层级的共享成员
		Map<String, List<MemberVO>> parentMemberExcelMap = shareMemberExcelMap.values().stream().collect(Collectors.groupingBy(MemberVO::getParentNumber, LinkedHashMap::new, Collectors.toList()));
		// Both maps keep insertion order; the helper gets the flat map by long number together
		// with its grouping by parent number.
		Map<String, MemberVO> firstLevelShareMemberMap = MemberShareHelper.getFirstLevelShareMemberMap(memberCache, getViewGpId(), shareMemberExcelMap, parentMemberExcelMap);
		return firstLevelShareMemberMap.values();
	}

	@Override
	protected void saveData() {
		// Start time for the metric sent at the end, so the duration covers building, saving,
		// logging and closing.
		long start = System.currentTimeMillis();
		long tarViewId = this.getTarViewId();
		Long dimensionId = (Long) this.getView().getFormShowParameter().getCustomParam("dimensionId");
		// 目标成员
		EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(this.getModelId(), dimensionId);
		// Without a member cache for the dimension nothing is saved and the form stays open.
		if (epbsMemberCache == null) {
			return;
		}
		Map<String, TreeNode> tarNodeMap = getTarNodeMap();
		Collection<MemberVO> firstLevelShareNodes = getFirstLevelShareNodes(tarNodeMap, epbsMemberCache);
		Map<Integer, Integer> dseqMap = epbsMemberCache.getSeqMap(tarViewId);
		// The target view's dseq map feeds MemberShareHelper, which expands the first-level nodes
		// into the ShareMember list that is saved, logged and counted in the metric.
		Collection<ShareMember> shareList = MemberShareHelper.getShareMemberMap(firstLevelShareNodes, epbsMemberCache, dseqMap);
		// 记录日志
		Set<String> longNumberSet = new HashSet<>(16);
		// 开启事务 -> 保存
		TXUtils.requiresNew("MemberShareFormPlugin_saveData", k -> {
			// Saving, cache invalidation and the OLAP update run inside one new transaction, with
			// the cache dropped only after the members are saved.
			this.saveShareMember(shareList, this.getDimType(), epbsMemberCache);
			for (ShareMember shareMember : shareList) {
				// longNumberSet is filled inside the transaction callback and read afterwards by
				// the log message.
				longNumberSet.add(shareMember.getLongNumber());
			}
			EpbsMemberCacheHelper.invalidate(this.getModelId(), dimensionId);
			Set<String> changedNumbers = shareList.stream().map(s -> s.getNumber()).collect(Collectors.toSet());
			// Only the numbers of the newly shared members are passed to the OLAP update.
			BizModelInitHelper.updateOLAPBase(this.getModelId(), dimensionId,this.getViewGpId(), changedNumbers);
		});
		// 写操作日志
		OperationLogUtil.writeLog(this.getBizAppId(), this.getBizEntityNumber(), new OperationTypeInfo("btn_share", new MultiLangEnumBridge("成员共享", "MemberShareFormPlugin_13", "epm-epbs-formplugin")), new MultiLangEnumBridge("长编码“%s”共享成功。", "MemberShareFormPlugin_14", "epm-epbs-formplugin", new Object[]{longNumberSet}));
		this.getView().close();
		BizMetricsServiceHelper.metrics("emr_dimMemberShare", new Date(), MapInitHelper.ofMap("modelId", String.valueOf(this.getModelId()), "dimensionId", String.valueOf(dimensionId), "tarViewId", String.valueOf(tarViewId), "shareSize", String.valueOf(shareList.size())), System.currentTimeMillis() - start);
	}

	/**
	 * The helper returns the new member objects and fills the parents list with ids of the members
	 * that receive them. New members are saved only when there are any. Each listed parent is then
	 * loaded from the dimension type's member tree entity with just isleaf, set to non-leaf and
	 * saved.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private void saveShareMember(Collection<ShareMember> shareList, DimTypeBean dimType, EpbsMemberCache epbsMemberCache) {
		List<Long> parents = new ArrayList<>(10);
		Map<String, DynamicObject> shareMemberMap = MemberShareHelper.getShareMemberMap(shareList, dimType, epbsMemberCache, parents);
		if (!shareMemberMap.isEmpty()) {
			// The change-type hook runs before the save so whatever it sets on the members is
			// saved with them.
			this.addDefaultChangeType(EpbsModelCacheHelper.get(this.getModelId()), dimType.getDimTypeEnum(), shareMemberMap.values());
			// 保存成员
			SaveServiceHelper.save(shareMemberMap.values().toArray(new DynamicObject[0]));
		}
		// 父级成员修改为非叶子
		if (!parents.isEmpty()) {
			DynamicObject[] load = BusinessDataServiceHelper.load(dimType.getMemberTreemodel(), "isleaf", new QFilter("id", "in", parents).toArray());
			for (DynamicObject dynamicObject : load) {
				dynamicObject.set("isleaf", false);
			}
			SaveServiceHelper.save(load);
		}
	}

	/**
	 * Hook that receives the new member objects before they are saved; it does nothing in this
	 * class.
	 */
	protected void addDefaultChangeType(EpbsModelCache modelCache,DimTypeEnum dimTypeEnum, Collection<DynamicObject> entityMembers) {

	}

	/**
	 * Copies the selected source nodes under tarNode in the right tree. A node is skipped when it
	 * is missing, disabled or its parent is also selected, since buildShareNodes copies whole
	 * subtrees: with ids 10 and 11 selected and 11 a child of 10, only 10 is handled and 11
	 * arrives by recursion. A number equal to a current child of tarNode aborts with
	 * KDBizException. All copies are pushed to the tree in one call.
	 */
	@Override
	protected void addNewTarNodes(TreeNode tarRoot, TreeNode tarNode, final List<?> srcSelectTreeNodeIds) {
		TreeView srcTree = (TreeView) this.getView().getControl("treeleft");
		TreeView tarTree = (TreeView) this.getView().getControl("treeright");
		TreeNode srcRoot = AbstractTreeBuilder.getRootWithCache(srcTree);
		Map<String, Object> tarNodeData = (Map<String, Object>) tarNode.getData();
		// 目标节点编码
		String tarNumber = (String) tarNodeData.get("number");
		Set<String> tarChildNumberSet = new HashSet<>(16);
		List<TreeNode> children = tarNode.getChildren();
		// 获取目标节点的子节点编码集合
		if (children != null) {
			// Only the direct children of the target node are collected, so the duplicate-number
			// check looks one level deep.
			tarChildNumberSet = children.stream().map(o -> (String) ((Map<String, Object>) o.getData()).get("number")).collect(Collectors.toSet());
		}
		List<TreeNode> shareNodeList = new ArrayList<>(srcSelectTreeNodeIds.size());
		for (Object item : srcSelectTreeNodeIds) {
			String srcSelectNode = (String) item;
			TreeNode srcNode = srcRoot.getTreeNode(srcSelectNode);
			if (srcNode == null || srcNode.isDisabled()) {
				continue;
			}
			// 如果父节点也在选中的节点列表中，当前节点不操作处理
			if (srcSelectTreeNodeIds.contains(srcNode.getParentid())) {
				continue;
			}
			// 目标节点下已存在相同编码的成员时不能共享
			String number = (String) ((Map<String, Object>) srcNode.getData()).get("number");
			if (tarChildNumberSet.contains(number)) {
				throw new KDBizException(String.format(ResManager.loadKDString("在目标节点下已经存在编码为“%s”的成员，不能共享。", "MemberShareFormPlugin_6", "epm-epbs-formplugin"), number));
			}
			// 递归生成结果树
			this.buildShareNodes(shareNodeList, srcNode, tarNode, tarNumber);
		}
		// The root is cached again because addChild changed the subtree under it; getTarNodeMap
		// reads this cache when saving.
		AbstractTreeBuilder.cacheNode(tarTree, tarRoot);
		// 批量插入节点
		tarTree.addNodes(shareNodeList);
	}

	/**
	 * 递归查询选择树中的所有节点，标记共享节点生成共享树。
	 *
	 * @param shareNodeList 总的共享成员节点树结构
	 * @param srcNode 当前节点
	 * @param tarNode 目标节点
	 * @param tarNumber 目标节点编码
	 */
	protected void buildShareNodes(List<TreeNode> shareNodeList, TreeNode srcNode, TreeNode tarNode, String tarNumber) {
		// Every node of the copied subtree, not only the selected one, is compared with the
		// target's number, so a clash anywhere aborts the add.
		String number = (String) ((Map<String, Object>) srcNode.getData()).get("number");
		if (Objects.equals(tarNumber, number)) {
			throw new KDBizException(ResManager.loadKDString("选择的共享成员存在与目标节点编码相同的成员，不能共享。", "MemberShareFormPlugin_7", "epm-epbs-formplugin"));
		}
		// Each copy goes into the flat list for the batch insert and under its new parent, so
		// descendants nest under the copy rather than directly under the target.
		TreeNode shareNode = this.buildNewNode(srcNode, tarNode);
		shareNodeList.add(shareNode);
		tarNode.addChild(shareNode);
		List<TreeNode> children = srcNode.getChildren();
		if (children != null) {
			for (TreeNode child : children) {
				this.buildShareNodes(shareNodeList, child, shareNode, tarNumber);
			}
		}
	}

	@Override
	protected TreeNode buildNewNode(TreeNode srcNode, TreeNode tarNode) {
		// The base class builds the node; only its text changes here, formatted from the source
		// node's text with a shared suffix.
		TreeNode treeNode = super.buildNewNode(srcNode, tarNode);
		// 节点文本追加共享标识
		treeNode.setText(String.format(ResManager.loadKDString("%s （共享）", "MemberShareFormPlugin_1", "epm-epbs-formplugin"), srcNode.getText()));
		return treeNode;
	}

	@Override
	protected boolean backCheck(TreeNode tarRoot, TreeNode selectTreeNode) {
		// The parent's refusal is kept. Removing a new shared node whose parent is also a new shared
		// node throws, so only the topmost shared node of a copied subtree can be removed.
		if (super.backCheck(tarRoot, selectTreeNode)) {
			// With no selected node the base class's approval stands unchanged.
			if (selectTreeNode != null) {
				Map<String, Object> data = (Map<String, Object>) selectTreeNode.getData();
				if (Objects.equals(data.get("isNew"), true)) {
					TreeNode parentNode = tarRoot.getTreeNode(selectTreeNode.getParentid());
					if (parentNode != null && Objects.equals(((Map<String, Object>) parentNode.getData()).get("isNew"), true)) {
						throw new KDBizException(ResManager.loadKDString("上级为共享成员，不可移除当前节点。", "MemberShareFormPlugin_9", "epm-epbs-formplugin"));
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Only checks in treeleft are handled. Checking a node also checks all its descendants, and
	 * unchecking it unchecks all its ancestors without touching their other children. This keeps a
	 * checked parent's subtree checked, matching addNewTarNodes, which skips nodes whose parent is
	 * selected.
	 */
	@Override
	public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
		TreeView treeView = (TreeView) treeNodeCheckEvent.getSource();
		if ("treeleft".equals(treeView.getKey())) {
			TreeNode rootNode = AbstractTreeBuilder.getRootWithCache(treeView);
			if (rootNode != null) {
				String nodeId = (String) treeNodeCheckEvent.getNodeId();
				TreeNode treeNode = rootNode.getTreeNode(nodeId);
				if (treeNode != null) {
					if (treeNodeCheckEvent.getChecked()) {
						treeView.checkNodes(AbstractTreeBuilder.getAllChildNodes(treeNode));
					} else {
						// 自动取消勾选所有父节点
						List<String> parenNodeIds = AbstractTreeBuilder.getAllParentNodes(rootNode, treeNode).stream().map(o -> o.getId()).collect(Collectors.toList());
						treeView.unCheckNodesWithoutChild(parenNodeIds);
						// 定位到刚刚取消勾选的节点
						treeView.focusNode(treeNode);
					}
				}
			}
		}
	}
}
