// Stand-in of the host platform: a tree control.
package kd.bos.form.control;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {

    public void addNode(TreeNode node) {
        log("tree " + key + " node " + node.getId() + " \"" + node.getText() + "\"");
    }
}
