package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

/**
 * Field trees of entities, as offered by condition editors: one node per entity, its header
 * fields below it, then a node per entry (and sub-entry) holding that entry's fields. A node's id
 * is the field's path from the header, e.g. "billentry.material".
 */
public class EntityParseHelper {

    private EntityParseHelper() {
    }

    /** The field tree of the entity, or, for several entities, a root node holding each one's tree. */
    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter[] parameters) {
        // A single entity becomes the root itself, with no wrapper node and an empty parent id.
        if (parameters.length == 1) {
            return buildEntityNode(parameters[0], "");
        }
        TreeNode root = new TreeNode("", "root", "");
        for (BillTreeBuildParameter parameter : parameters) {
            // Each entity node hangs under the wrapper, whose id is "root".
            root.addChild(buildEntityNode(parameter, root.getId()));
        }
        return root;
    }

    private static TreeNode buildEntityNode(BillTreeBuildParameter parameter, String parentId) {
        EntityType mainType = parameter.getMainType();
        TreeNode node = new TreeNode(parentId, mainType.getName(), text(mainType.getDisplayName(), mainType.getName()));
        addFields(node, mainType, "", parameter.isIncludePKField());
        return node;
    }

    /** Adds the fields of one level under the node, then a node per entry of that level. */
    private static void addFields(TreeNode node, EntityType type, String prefix, boolean includePK) {
        if (includePK) {
            // The primary key node uses the same path form, e.g. "billentry.id" inside an entry.
            node.addChild(new TreeNode(node.getId(), prefix + "id", prefix + "id"));
        }
        for (IDataEntityProperty field : type.getFields().values()) {
            node.addChild(new TreeNode(node.getId(), prefix + field.getName(), text(field.getDisplayName(),
                    field.getName())));
        }
        // The method recurses once per entry level, so sub-entries get paths like
        // "billentry.subentry.material".
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                String entryPath = prefix + property.getName();
                TreeNode entryNode = new TreeNode(node.getId(), entryPath, text(property.getDisplayName(),
                        property.getName()));
                // An entry node is filled before it is attached. Entry nodes follow all fields of
                // their level.
                addFields(entryNode, (EntityType) ((EntryProp) property).getItemType(), entryPath + '.', includePK);
                node.addChild(entryNode);
            }
        }
    }

    /**
     * The key is used when the display name is null or empty, so a field without a caption shows
     * its name.
     */
    private static String text(Object displayName, String key) {
        String text = displayName instanceof LocaleString ? ((LocaleString) displayName).getLocaleValue()
                : (displayName == null ? null : displayName.toString());
        return text == null || text.isEmpty() ? key : text;
    }
}
