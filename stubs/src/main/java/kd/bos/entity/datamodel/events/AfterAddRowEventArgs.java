// Stand-in of the host platform: rows were added to an entry by the model.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;

public class AfterAddRowEventArgs extends EventObject {

    private final EntryProp entryProp;
    private final RowDataEntity[] rowDataEntities;

    public AfterAddRowEventArgs(EntryProp entryProp, RowDataEntity[] rowDataEntities) {
        super(entryProp);
        this.entryProp = entryProp;
        this.rowDataEntities = rowDataEntities;
    }

    /** The rows added, with their indexes. */
    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }
}
