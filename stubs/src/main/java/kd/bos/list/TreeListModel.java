// Stand-in of the host platform: the tree of a tree list (its root and current node).
package kd.bos.list;

import kd.bos.entity.tree.TreeNode;

public class TreeListModel {

    private final TreeNode root;
    private Object currentNodeId;

    public TreeListModel(String rootId) {
        this.root = new TreeNode(null, rootId, "");
        this.currentNodeId = rootId;
    }

    public TreeNode getRoot() {
        return root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }
}
