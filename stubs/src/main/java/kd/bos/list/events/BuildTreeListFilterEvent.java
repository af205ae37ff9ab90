// Stand-in of the host platform: the filters of a tree list for its current node.
package kd.bos.list.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BuildTreeListFilterEvent extends EventObject {

    private final Object nodeId;
    private final List<QFilter> filters;

    public BuildTreeListFilterEvent(Object source, Object nodeId, List<QFilter> filters) {
        super(source);
        this.nodeId = nodeId;
        this.filters = filters;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public List<QFilter> getFilters() {
        return filters;
    }
}
