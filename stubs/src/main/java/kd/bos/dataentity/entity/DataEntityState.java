// Stand-in of the host platform: the change state of a record.
package kd.bos.dataentity.entity;

import java.util.HashSet;
import java.util.Set;

public class DataEntityState implements java.io.Serializable {

    private final Set<Integer> bizChanged = new HashSet<>();
    private boolean removedItems;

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
