// Stand-in of the host platform: the base of tree-list plug-ins (a tree beside the list).
package kd.bos.list.plugin;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.TreeListModel;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.list.ListView;

public abstract class StandardTreeListPlugin extends AbstractListPlugin {

    public TreeListModel getTreeModel() {
        return ((ListView) getView()).getTreeModel();
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }
}
