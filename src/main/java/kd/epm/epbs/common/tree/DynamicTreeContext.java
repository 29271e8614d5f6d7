/*
 * Mutable settings for one tree build: which entity and fields to query, filters and order, how
 * node text is shown, which node to focus, and the TreeView and root properties to apply.
 * AbstractTreeBuilder and SimpleDynamicTreeBuilder read it during buildTree and nodeClick, so a
 * change takes effect on the next build.
 */
package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.ShowTypeEnum;

public class DynamicTreeContext {
    private String baseEntityId;
    /**
     * Default select list; SimpleDynamicTreeBuilder splits it on commas and reads id and parent
     * for linking, plus name (and number for NUMNAME) for the node text.
     */
    private String selectFields = "id,number,name,parent";
    private String orderby;
    /**
     * Never holds null entries, since every path in goes through addFilter.
     */
    private List<QFilter> filters = new ArrayList<>();
    private ShowTypeEnum showTypeEnum = ShowTypeEnum.NAME;
    private String focusTreeId;
    private boolean clickFirstChild;
    /**
     * Extra fields put into each node's data map alongside the select fields; the default
     * LinkedHashSet keeps insertion order and drops duplicates.
     */
    private Collection<String> fillNodeFields = new LinkedHashSet<>();
    /**
     * Insertion order is the order buildTree applies the props in.
     */
    private final Map<TreePropEnum, Boolean> treeBooleanProps = new LinkedHashMap<>();

    public DynamicTreeContext() {
    }

    public DynamicTreeContext(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public String getOrderby() {
        return orderby;
    }

    public void setOrderby(String orderby) {
        this.orderby = orderby;
    }

    public QFilter[] getqFilters() {
        // Returns a new array on each call.
        return filters.toArray(new QFilter[0]);
    }

    public void setqFilters(QFilter[] qFilters) {
        // Replaces the existing filters rather than appending; null entries are skipped, and a
        // null array throws NullPointerException.
        this.filters = new ArrayList<>();
        for (QFilter filter : qFilters) {
            addFilter(filter);
        }
    }

    public void addFilter(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
    }

    public ShowTypeEnum getShowTypeEnum() {
        return showTypeEnum;
    }

    public void setShowTypeEnum(ShowTypeEnum showTypeEnum) {
        this.showTypeEnum = showTypeEnum;
    }

    public String getFocusTreeId() {
        return focusTreeId;
    }

    public void setFocusTreeId(String focusTreeId) {
        this.focusTreeId = focusTreeId;
    }

    public boolean isClickFirstChild() {
        return clickFirstChild;
    }

    public void setClickFirstChild(boolean clickFirstChild) {
        this.clickFirstChild = clickFirstChild;
    }

    public Collection<String> getFillNodeFields() {
        return fillNodeFields;
    }

    public void setFillNodeFields(Collection<String> fillNodeFields) {
        // Stores the caller's collection itself in place of the default set.
        this.fillNodeFields = fillNodeFields;
    }

    public Map<TreePropEnum, Boolean> getTreeBooleanProps() {
        return treeBooleanProps;
    }

    public void addTreeBooleanProp(boolean value, TreePropEnum... props) {
        for (TreePropEnum prop : props) {
            // A later call for the same prop overwrites its value but keeps its original position
            // in the apply order.
            treeBooleanProps.put(prop, value);
        }
    }
}
