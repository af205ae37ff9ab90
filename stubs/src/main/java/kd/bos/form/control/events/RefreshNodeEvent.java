// Stand-in of the host platform: the tree is to be refreshed.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RefreshNodeEvent extends EventObject {

    public RefreshNodeEvent(Object source) {
        super(source);
    }
}
