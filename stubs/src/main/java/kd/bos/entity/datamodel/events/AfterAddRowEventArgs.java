// Stand-in of the host platform: rows were added to an entry by the model.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.property.EntryProp;

public class AfterAddRowEventArgs extends EventObject {

    private final EntryProp entryProp;

    public AfterAddRowEventArgs(EntryProp entryProp) {
        super(entryProp);
        this.entryProp = entryProp;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }
}
