// Stand-in for the host platform's kd.bos.entity.tree.TreeNode: not the platform itself, only the members this project calls.
package kd.bos.entity.tree;


public class TreeNode {
}
