// Stand-in of the host platform: a live, ordered collection of rows (an entry, or query results).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Store;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType type;
    private final Object parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    /** Adds a new row: it carries a new id and its 1-based seq. */
    public int getRowCount() {
        return size();
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type, parent);
        if (type.getProperty("id") != null) {
            row.set("id", Store.newId());
        }
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        boolean added = super.add(row);
        renumber();
        return added;
    }

    @Override
    public void add(int index, DynamicObject row) {
        super.add(index, row);
        renumber();
    }

    @Override
    public DynamicObject remove(int index) {
        DynamicObject row = super.remove(index);
        renumber();
        return row;
    }

    /** Rows carry their 1-based position in "seq". */
    public void renumber() {
        if (type != null && type.getProperty("seq") != null) {
            for (int i = 0; i < size(); i++) {
                get(i).set("seq", i + 1);
            }
        }
    }
}
