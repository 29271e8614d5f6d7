package kd.epm.epbs.common.tree;

import kd.bos.algo.Row;

/**
 * Lists every row of the entity directly under the root, ignoring parents.
 */
public class NoParentDynamicTreeBuilder<T extends DynamicTreeContext> extends SimpleDynamicTreeBuilder<T> {

    public NoParentDynamicTreeBuilder(T cxt) {
        super(cxt);
    }

    @Override
    protected String getParentId(Row row) {
        return root.getId();
    }
}
