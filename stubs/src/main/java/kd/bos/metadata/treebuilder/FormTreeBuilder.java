// Stand-in for the platform's property tree builder: an entity's properties as tree nodes, entries and base-data keys nested.
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {

    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode("", option.getCurrentEntity(), type.getDisplayName().getLocaleValue());
        addProperties(root, type, "", option);
        return root;
    }

    private static void addProperties(TreeNode parent, DynamicObjectType type, String prefix, PropTreeBuildOption option) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p == type.getPrimaryKey() || option.isOnlyPhysicsField() && p.isDbIgnore()
                    || p instanceof EntryProp && !option.isIncludeChildEntity()) {
                continue;
            }
            String id = prefix + p.getName();
            TreeNode node = new TreeNode(parent.getId(), id, p.getDisplayName().getLocaleValue());
            if (p instanceof EntryProp) {
                addProperties(node, ((EntryProp) p).getDynamicCollectionItemPropertyType(),
                        option.isIncludeEntryEntityAsKeyPrefix() ? id + "." : "", option);
            } else if (p instanceof BasedataProp && option.isIncludeBDPropPK()) {
                node.addChild(new TreeNode(id, id + ".id", node.getText() + ".ID"));
            }
            parent.addChild(node);
        }
    }
}
