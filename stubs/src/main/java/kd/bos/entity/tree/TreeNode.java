// Stand-in for the host platform's kd.bos.entity.tree.TreeNode: not the platform itself, only the members this project calls.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/** A node of a tree shown to the user (e.g. an entity's fields), serialised to JSON through its getters. */
public class TreeNode {
    private final String parentid;
    private final String id;
    private final String text;
    private final List<TreeNode> children = new ArrayList<>();

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }
}
