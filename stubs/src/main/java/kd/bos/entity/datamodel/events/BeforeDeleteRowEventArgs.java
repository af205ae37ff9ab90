// Stand-in of the host platform: sent before the user's deletion of entry rows; a plug-in may cancel it.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;
import kd.bos.form.events.CancelEventArgs;

public class BeforeDeleteRowEventArgs extends CancelEventArgs {

    public BeforeDeleteRowEventArgs(EntryProp entryProp) {
        super(entryProp);
    }
}
