/*
 * Builds one dimension view's member tree for the share form's source tree. It loads id, number,
 * name, parent, long number, level, reftype and refmember ordered by dseq, filtered by dimension,
 * view and member-management permission. Node text shows number and name, with a shared suffix for
 * SHARE members, and a refmember of 0 is stored as null. After the tree is built, nodes outside
 * the user's permitted ids are disabled but kept to show the hierarchy.
 */
package kd.epm.epbs.formplugin.model;

import java.util.Collection;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.permission.data.helper.DimMemManagerPermHelper;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.model.MemberRefTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.tree.TreeBuilderUtils;

public class MemberShareTreeBuilder<T extends DimMemTreeContext> extends SimpleDynamicTreeBuilder<DimMemTreeContext> {

	private Collection<String> permIds;

	public MemberShareTreeBuilder(T cxt) {
		this._cxt = cxt;
	}

	@Override
	protected void init() {
		DimMemTreeContext cxt = _cxt;
		cxt.setSelectFields("id,number,name,parent,longnumber,level,reftype,refmember");
		cxt.setOrderby("dseq");
		//获取实体id
		EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(cxt.getModelId());
		// The entity queried is the member tree model of the dimension's type, taken from the
		// model cache.
		String memberTreemodel = epbsModelCache.getDimensionById(cxt.getDimensionId()).getDimType().getMemberTreemodel();
		cxt.setBaseEntityId(memberTreemodel);
		QFilter qFilter = new QFilter("dimension", "=", cxt.getDimensionId());
		qFilter.and("view", "=", cxt.getViewId());
		qFilter.and(DimMemManagerPermHelper.getQf2Tree(cxt.getModelId(), cxt.getDimensionId(), cxt.getViewId()));
		cxt.addFilter(qFilter);
		Collection<String> fillNodeFields = cxt.getFillNodeFields();
		fillNodeFields.add("number");
		fillNodeFields.add("name");
		cxt.setFillNodeFields(fillNodeFields);
		cxt.setShowTypeEnum(ShowTypeEnum.NUMNAME);
		// Permitted ids are loaded once here and used after tree creation; when they are null no
		// node is disabled.
		permIds = DimMemManagerPermHelper.getStringIds(cxt.getModelId(), cxt.getDimensionId(), cxt.getViewId());
		super.init();
	}

	/**
	 * 自定义节点text内容
	 */
	protected TreeNode newTreeNode(Row row) {
		String reftype = row.getString("reftype");
		String name = TreeBuilderUtils.getShowText(_cxt.getShowTypeEnum(), row);
		if (MemberRefTypeEnum.SHARE.getValue().equals(reftype)) {
			//(共享)
			name += String.format(ResManager.loadKDString("（共享）","MemberShareTreeBuilder_1", "epm-epbs-formplugin"));
		}
		TreeNode treeNode = new TreeNode(row.getString("parent"), row.getString("id"), name);
		Map<String, Object> data = this.formatTreeNodeDataFieldValue(row);
		Long refmember = (Long) data.get("refmember");
		// Storing null instead of 0 lets the share form's null checks on refmember treat these
		// nodes as non-shared members.
		if (refmember == 0L) {
			data.put("refmember", null);
		}
		treeNode.setData(data);
		return treeNode;
	}

	@Override
	protected void createTreeNodeAfter(){
		super.createTreeNodeAfter();
		// 权限过滤，没有权限的成员禁用灰化，用来做上下关系使用
		if (root != null && permIds != null) {
			TreeBuilderUtils.iterator(root, node -> {
				if (permIds.contains(node.getId())) {
					return false;
				}
				node.setDisabled(true);
				return true;
			});
		}
	}
}
