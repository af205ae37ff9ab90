// Stand-in of the host platform: gives a list its rows, a page at a time.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ListDataProvider {

    private List<DynamicObject> rows;

    /** The stand-in's list hands over the rows its filters found. */
    void setRows(List<DynamicObject> rows) {
        this.rows = rows;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection page = new DynamicObjectCollection(rows.isEmpty() ? null : rows.get(0).getDataEntityType(), null);
        for (int i = start; i < Math.min(rows.size(), start + limit); i++) {
            page.add(rows.get(i));
        }
        return page;
    }
}
