// Stand-in of the host platform: the change state of a record.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState implements java.io.Serializable {

    private final Set<Integer> bizChanged = new HashSet<>();
    private boolean removedItems;
    private boolean dirty;
    private final DynamicObject owner;

    public DataEntityState() {
        this(null);
    }

    public DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    /** The properties of the record whose values changed since it was loaded or saved, in order. */
    public List<IDataEntityProperty> getBizChangedProperties() {
        List<IDataEntityProperty> changed = new ArrayList<>();
        if (owner != null) {
            for (IDataEntityProperty p : owner.getDataEntityType().getProperties()) {
                if (bizChanged.contains(p.getOrdinal())) {
                    changed.add(p);
                }
            }
        }
        return changed;
    }

    /** Marks the record as changed or as matching the store. */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /** Whether rows of the record's entries were removed since it was loaded. */
    public boolean getRemovedItems() {
        return removedItems;
    }

    public void setRemovedItems(Boolean removedItems) {
        this.removedItems = removedItems;
    }

    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            bizChanged.add(ordinal);
        } else {
            bizChanged.remove(ordinal);
        }
    }

    public boolean isBizChanged(int ordinal) {
        return bizChanged.contains(ordinal);
    }
}
