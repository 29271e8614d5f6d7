/*
 * Drives a list that shows records together with their assigned administrators, one tab per admin
 * type, keeping the active type in the page cache under adminType. Selecting a tab stores the type
 * and refreshes the list. setFilter rewrites display-only filter fields into queryable ones and
 * narrows rows to what the current user administers, while the inner data provider queries the
 * type's form, aliases fields and fills in admin names. Super users see everything, and other
 * users see only records held for them or their groups. The distribute button opens the assignment
 * dialog for one selected row.
 */
package kd.epm.epbs.formplugin.permission.admin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ComboListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.business.bd.model.UserDistributeServiceHelper;
import kd.epm.epbs.business.permission.admin.BizAdminHelper;
import kd.epm.epbs.business.permission.admin.ModelAdminPermService;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizAdminTypeEnum;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.BillListUtil;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * 管理员分配
 */
public class ModelManagerPlugin extends AbstractBaseListPlugin implements CreateListDataProviderListener, TabSelectListener, CreateListColumnsListener {

    @Override
    public void initialize() {
        super.initialize();
        // The custom data provider, the filter rewrite and the extra columns all hook into this
        // same billlistap control.
        BillList billList = getControl("billlistap");
        billList.addCreateListDataProviderListener(this);
        billList.addSetFilterListener(this::setFilter);
        getBillList().addCreateListColumnsListener(this::createListColumns);
        EpbsControlUtils.addTabSelectListener(this.getView(), this, new String[]{"tabap"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        AppTypeEnum appTypeEnum = AppTypeEnum.getEnumByAppnum(getView().getFormShowParameter().getAppId());
        // 在EPBS中，可以进入所有TAB页面
        if (appTypeEnum != AppTypeEnum.EPBS) {
            // Outside EPBS the tab strip is hidden, so the admin type cannot be switched by tab
            // there.
            getView().setVisible(false, "tabap");
        }
    }

    /**
     * 获取模型id条件
     */
    private Collection<Long> getModelIds() {
        // A null result means no restriction: super users get null, and setFilter then skips every
        // id limit. For other users the collection holds the model ids where the user or any of
        // the user's groups is admin for the current tab's type, plus the app-cache ids of each
        // app returned by getAppAdminPerm.
        Collection modelIds = null;
        if (!PermissionServiceHelper.isSuperUser(RequestContext.getOrCreate().getCurrUserId())) {
            modelIds = querModelAdmin(UserDistributeServiceHelper.queryGroupIdsWithUser2UserId(), getBizType());
            for (String appNum : BizAdminHelper.getAppAdminPerm()) {
                modelIds.add(AppUtils.getAppCache().getId(appNum));
            }
        }
        return modelIds;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        Collection modelIds = getModelIds();
        BizAdminTypeEnum adminTypeEnum = getBizType();

        // Each leaf filter is rewritten in place so that it names a field the data provider
        // actually queries.
        for (QFilter qFilter : e.getQFilters()) {
            QFBuilder.iterator(qFilter, filter -> {
                // On the model tab the number column shows shownumber, so number filters and sorts
                // are moved to shownumber.
                if (filter.getProperty().equals("number") && BizAdminTypeEnum.EPBS_MODEL == adminTypeEnum) {
                    // 模型显示编码 排序或过滤
                    filter.__setProperty("shownumber");
                } else if (filter.getProperty().equals("usersname")) {
                    // 使用人名称过滤
                    filter.__setProperty("id");
                    // A usersname filter becomes an id filter. For example, a name condition on x
                    // turns into id in the model ids of every user or group whose name matches x.
                    // For sub-admins that set is first intersected with modelIds.
                    if (modelIds == null) {
                        // 超级管理员，可以看所有模型
                        filter.__setValue(queryModelAdminByUserAndUserGroupByName(new QFilter("name", filter.getCP(), filter.getValue()).toArray(), adminTypeEnum));
                    } else {
                        // 子管理员，只能看管理的模型
                        filter.__setValue(CollectionUtils.retainAll(modelIds, queryModelAdminByUserAndUserGroupByName(new QFilter("name", filter.getCP(), filter.getValue()).toArray(), adminTypeEnum)));
                    }
                    // The value is now a collection, so the operator must become in, whatever
                    // operator the user picked.
                    filter.__setCP("in");
                } else if (filter.getProperty().equals("creatorname")) {
                    // 创建人 排序或过滤
                    filter.__setProperty("creator.name");
                    // Creator and app columns only exist on the model tab. On other tabs these
                    // filters become the always-true condition 1 = 1, so they have no effect.
                    if (adminTypeEnum != BizAdminTypeEnum.EPBS_MODEL) {
                        filter.__setCP("=");
                        filter.__setValue(1);
                        filter.__setProperty("1");
                    }
                } else if (filter.getProperty().equals("appnums") && adminTypeEnum != BizAdminTypeEnum.EPBS_MODEL) {
                    // Same always-true rewrite for appnums filters on non-model tabs.
                    filter.__setCP("=");
                    filter.__setValue(1);
                    filter.__setProperty("1");
                }
            });
        }

        // Model rows are limited to the opening app's source app number. When the page is opened
        // from EPBS, EMR models are shown.
        if (BizAdminTypeEnum.EPBS_MODEL == adminTypeEnum) {
            AppTypeEnum appTypeEnum = AppTypeEnum.getEnumByAppnum(getView().getFormShowParameter().getAppId());
            if (appTypeEnum == AppTypeEnum.EPBS) {
                appTypeEnum = AppTypeEnum.EMR;
            }
            e.getQFilters().add(new QFilter("srcappnum", "=", appTypeEnum.getAppNum()));
        } else {
            // 只显示适配业务管理员的应用
            e.getQFilters().add(new QFilter("number", "in", BizAdminHelper.getBizAdminAdapterApp().stream().map(AppTypeEnum::getAppNum).collect(Collectors.toList())));
        }
        // Added last, so sub-admins stay confined to their own records whatever other filters the
        // user sets.
        if (modelIds != null) {
            e.getQFilters().add(new QFilter("id", "in", modelIds));
        }
    }

    /**
     * 根据用户和用户组查询模型管理员的模型id
     */
    private Collection<Long> queryModelAdminByUserAndUserGroupByName(QFilter[] qfs, BizAdminTypeEnum adminTypeEnum) {

        // The same name filter runs against both users and user groups, because an admin row's
        // user may be either kind.
        List<Object> bosUserIds = QueryServiceHelper.queryPrimaryKeys("bos_user", qfs, null, -1);

        List<Object> userGroupIds = QueryServiceHelper.queryPrimaryKeys("bos_usergroup", qfs, null, -1);

        List<Object> userAndGroupIds = new ArrayList<>(bosUserIds.size() + userGroupIds.size());
        userAndGroupIds.addAll(bosUserIds);
        userAndGroupIds.addAll(userGroupIds);

        return querModelAdmin(userAndGroupIds, adminTypeEnum);
    }

    private Collection<Long> querModelAdmin(Collection userIds, BizAdminTypeEnum adminTypeEnum) {
        // Matches admin rows whose user is in userIds and whose admin type equals the tab's type,
        // and asks for their model field.
        return ModelAdminPermService.getInstance().queryModelAdmin(new QFilter("user", "in", userIds).and("admintype", "=", adminTypeEnum.getValue()), "model");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("distribute".equals(key)) {
            BillList billList = getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Assignment works on exactly one record. Zero or several selected rows only show a
            // tip.
            if (CollectionUtils.isEmpty(selectedRows) || selectedRows.size() != 1) {
                getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行管理员指定。", "ModelManagerPlugin_1", "epm-epbs-formplugin"));
                return;
            }
            Long modelid = (Long) selectedRows.get(0).getPrimaryKeyValue();
            ModelAdminAssignHelper.openPage(this.getView(), modelid, getBizType(),
                    new CloseCallBack(this, "distribute"));

        } else if ("bar_refresh".equals(key)) {
            billListRefresh();
        }
    }

    private void billListRefresh() {
        BillList billList = getControl("billlistap");
        billList.refreshData();
        billList.clearSelection();
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Success is shown only when the dialog returned data. The list refreshes after every
        // callback, so the new admin names appear.
        if (actionId.equals("distribute") && e.getReturnData() != null) {
            getView().showSuccessNotification(ResManager.loadKDString("分配完成。", "ModelManagerPlugin_2", "epm-epbs-formplugin"));
        }
        billListRefresh();
    }


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        // Only a super user who also holds at least one app-admin permission skips
        // validateModelAdmin. Every other user goes through it before the page opens.
        if (!PermissionServiceHelper.isSuperUser(RequestContext.getOrCreate().getCurrUserId())||
                CollectionUtils.isEmpty(BizAdminHelper.getAppAdminPerm())) {
            validateModelAdmin(e);
        }
    }


    private void getNames(String entityId, Collection<Long> ids, Map<Long, String> id2Names) {
        // Results are merged into the caller's map, so calling this for several entities builds
        // one id-to-name lookup. A later entity overwrites an earlier one on a shared id.
        QueryServiceHelper.query(entityId, "id,name", new QFilter[]{new QFilter("id", "in", ids)}).forEach(e -> {
            id2Names.put(e.getLong("id"), e.getString("name"));
        });
    }


    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The admin type is fixed into the provider at the moment the provider is created.
        args.setListDataProvider(new ModelAdminListDataProvider(getBizType()));
    }

    /**
     * 管理员分配的数据property与实体不一致，需要自定义ListDataProvider进行获取。
     */
    class ModelAdminListDataProvider extends ListDataProvider {
        private final BizAdminTypeEnum adminTypeEnum;

        ModelAdminListDataProvider(BizAdminTypeEnum adminTypeEnum) {
            this.adminTypeEnum = adminTypeEnum;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            QueryBuilder queryBuilder = getQueryBuilder();
            // Sort info is read from the outer list's entry state so that it can be rewritten to
            // shownumber before the query runs.
            String orderBys = ModelManagerPlugin.this.getBillList().getEntryState().getSortInfo();

            // Fields are aliased so that rows from every admin type's form share the column keys
            // the list expects: number, name and usersname, plus creatorname and appnums on the
            // model tab.
            String selectFields = buildSelectFields();
            orderBys = replaceOrderByField(orderBys);

            DynamicObjectCollection dys;
            // Both data sets are closed by try-with-resources. limit pages the filtered, sorted
            // result by start and limit.
            try (DataSet query = QueryServiceHelper.queryDataSet(adminTypeEnum.getFormId(), adminTypeEnum.getFormId(),
                    selectFields, queryBuilder.getFilters(), orderBys);
                 DataSet dataSet = query.limit(start, limit)) {
                dys = ORMUtil.toDynamicObjectCollection(dataSet, "epbs_model_admin");
            }
            // A non-empty page goes through fillUserNames, which also sets the query result and
            // count. An empty page sets them here.
            if (!dys.isEmpty()) {
                return fillUserNames(dys);
            }
            getQueryResult().setCollection(dys);
            getQueryResult().setDataCount(this.getRealCount());
            return dys;
        }

        public int getRealCount() {
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(adminTypeEnum.getFormId(),
                    adminTypeEnum.getFormId(), "id", this.getQueryBuilder().getFilters(), null)) {
                // The count reuses the list filters without paging, so the pager sees the total
                // number of rows, not the page size.
                return dataSet.count("id", false);
            }
        }

        public int getMaxCount() {
            return this.getRealCount();
        }

        private String buildSelectFields() {
            if (adminTypeEnum == BizAdminTypeEnum.EPBS_MODEL) {
                // The placeholder ' ' reserves the usersname column, and fillUserNames overwrites
                // it with the joined admin names.
                return "id,shownumber as number,name,creator.name as creatorname,appnums, ' ' as usersname";
            }
            return "id,number,name, ' ' as usersname";
        }

        private String replaceOrderByField(String orderBys) {
            // replace changes every occurrence, so a sort of number desc becomes shownumber desc.
            if (adminTypeEnum == BizAdminTypeEnum.EPBS_MODEL && StringUtils.isNotEmpty(orderBys) && orderBys.contains("number")) {
                // 处理排序的字段 替换number为shownumber
                return orderBys.replace("number", "shownumber");
            }
            return orderBys;
        }

        private DynamicObjectCollection fillUserNames(DynamicObjectCollection dys) {
            // model2UserIds keeps one list of admin ids per model in row order. userids collects
            // the distinct ids for the name lookups.
            Map<Long, List<Long>> model2UserIds = new HashMap<>(16);
            List<Long> ids = dys.stream().map(e -> e.getLong("id")).collect(Collectors.toList());

            Set<Long> userids = new HashSet<>(16);
            // Groups this tab's admin rows by model. The user column may hold either a user id or a
            // user group id.
            QueryServiceHelper.query("epbs_model_admin", "model,usertype,user",
                    new QFilter[]{new QFilter("model", "in", ids).and("admintype", "=", adminTypeEnum.getValue())}).forEach(row -> {
                        model2UserIds.computeIfAbsent(row.getLong("model"), modelKey -> new ArrayList<>(10)).add(row.getLong("user"));
                        userids.add(row.getLong("user"));
                    });


            Map<Long, String> id2names = new HashMap<>(16);

            // Each id is looked up in both bos_user and bos_usergroup, because a row's user may be
            // either kind.
            getNames("bos_user", userids, id2names);
            getNames("bos_usergroup", userids, id2names);

            DynamicObjectCollection result = dys.stream().map(e -> {

                // Each row is copied into a new object of the same type before usersname is set on
                // the copy.
                DynamicObject d = new DynamicObject(e.getDynamicObjectType());
                for (IDataEntityProperty p : e.getDynamicObjectType().getProperties()) {
                    d.set(p.getName(), e.get(p.getName()));
                }

                // Names are joined with ";" in admin-row order. For example, a model with a user
                // admin named userA and a group admin named groupB shows userA;groupB. An id with
                // no name adds an empty part, and a model with no admins shows an empty string.
                String names = model2UserIds.getOrDefault(e.getLong("id"), Collections.emptyList())
                        .stream().map(userId -> id2names.getOrDefault(userId, ""))
                        .collect(Collectors.joining(";"));

                d.set("usersname", names);
                return d;
            }).collect(Collectors.toCollection(DynamicObjectCollection::new));

            getQueryResult().setCollection(result);
            getQueryResult().setDataCount(this.getRealCount());
            return result;
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // The last character of the tab key is taken as the admin type value. For example, a tab
        // key ending in 2 stores "2", which getBizType resolves through
        // BizAdminTypeEnum.getByType.
        getPageCache().put("adminType", tabKey.substring(tabKey.length() - 1, tabKey.length()));

        // 刷新列表
        billListRefresh();
    }

    public BizAdminTypeEnum getBizType() {
        return BizAdminTypeEnum.getByType(getPageCache().get("adminType"));
    }

    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {

        if (BizAdminTypeEnum.EPBS_MODEL == getBizType()) {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("epbs_model_admin");

            // 应用编码列
            ComboListColumn comboListColumn = (ComboListColumn) BillListUtil.createComboListColumn("appnums", "appnums",
                    dataEntityType.getProperty("appnums").getDisplayName().toString());
            // addListColumn appends the column, and removing and reinserting it moves the column
            // to index 2. The creator column is moved to index 4 the same way, so both positions
            // assume the earlier columns already exist.
            args.addListColumn(comboListColumn);
            args.getListColumns().remove(comboListColumn);
            args.getListColumns().add(2, comboListColumn);

            // 创建人列
            ListColumn listColumn = BillListUtil.createListColumn("creatorname", dataEntityType.getProperty("creatorname").getDisplayName().toString());
            args.addListColumn(listColumn);
            args.getListColumns().remove(listColumn);
            args.getListColumns().add(4, listColumn);

        }

        // Every column, including the two added above, may be sorted and filtered even when its
        // values are blank.
        args.getListColumns().stream().forEach(e -> e.setBlankFieldCanOrderAndFilter(true));

    }
}
