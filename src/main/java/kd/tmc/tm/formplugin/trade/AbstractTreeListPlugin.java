/*
 * Base tree-list plugin whose subclasses name the tree entity, its filter, the root text, the tree
 * control and the list field to filter on. When data is created or the refresh button is clicked,
 * constructorData loads the nodes from cache and hangs each one under its parent. When a node is
 * chosen, buildTreeListFilter limits the list to records whose field matches that node id and
 * stores the id in the page cache under nodeId.
 */
package kd.tmc.tm.formplugin.trade;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * title: 树列表相关属性抽成基类
 *
 */
public abstract class AbstractTreeListPlugin extends StandardTreeListPlugin {
    
    /**
     * @Description 设置树形结构固定属性
     */
    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        super.buildTreeListFilter(e);
        // Only Long node ids add a filter, so a node id of any other type leaves the list without
        // a node filter.
        if (e.getNodeId() instanceof Long) {
            e.getFilters().add(new QFilter(getTreeNodeFilterField(), "in", e.getNodeId()));
            this.getPageCache().put("nodeId", String.valueOf(e.getNodeId()));
        }
    }
    
    /**
     * @Description 新增时组成树形结构
     */
    public void afterCreateNewData(EventObject e) {
        TreeView tv = (TreeView) getView().getControl(getTreeViewControl());
        constructorData(tv);
    }
    
    /**
     * @Description 点击刷新按钮刷新树形结构
     */
    public void refreshNode(RefreshNodeEvent e) {
        TreeView tv = (TreeView) getView().getControl(getTreeViewControl());
        constructorData(tv);
    }

  
    private void constructorData(TreeView tv) {
        TreeNode root = this.getTreeModel().getRoot();
        root.setIsOpened(true);
        if (!EmptyUtil.isEmpty(getRootNodeName())) {
            root.setText(getRootNodeName());
        }
        // Rows are ordered by longnumber and then isleaf. Each row's parent is looked up only
        // among the nodes built so far, so the loop relies on parents coming first, and a row
        // whose parent is not yet built hangs under the root.
        Map<Object, DynamicObject> colls = TmcDataServiceHelper.loadFromCache(getTreeNodeEntity(),
                "id,number,name,parent,isleaf,longnumber", this.getFilter().toArray(), "longnumber,isleaf asc");
        Map<String, TreeNode> nodes = new HashMap<>(colls.size());
        for (Map.Entry<Object, DynamicObject> entry : colls.entrySet()) {
            DynamicObject note = entry.getValue();
            TreeNode parentNode = null;
            if (nodes.size() > 0) {
                parentNode = nodes.get(note.getString("parent.id"));
            }
            if (parentNode == null) {
                parentNode = root;
            }
            String parentId = null;
            if (parentNode != null) {
                parentId = parentNode.getId();
            }
            // The node id is the cache key as a string, while the lookup map is keyed by the row's
            // id field, which parent.id is matched against.
            TreeNode tn = new TreeNode(parentId, String.valueOf(entry.getKey()), note.getString("name"),
                    !note.getBoolean("isleaf"));
            tn.setIsOpened(true);
            nodes.put(note.getString("id"), tn);
            if (parentNode != null) {
                parentNode.addChild(tn);
            } else {
                tv.addNode(tn);
            }
        }
    }
    
    protected abstract QFilter getFilter();
    
    protected abstract String getRootNodeName();
    
    protected abstract String getTreeViewControl();
    
    protected abstract String getTreeNodeEntity();
    
    protected abstract String getTreeNodeFilterField();
}
