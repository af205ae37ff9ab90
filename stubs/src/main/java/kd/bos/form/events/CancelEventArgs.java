// Stand-in of the host platform: an event that a plug-in can cancel.
package kd.bos.form.events;

import java.util.EventObject;

public class CancelEventArgs extends EventObject {

    private boolean cancel;

    public CancelEventArgs(Object source) {
        super(source == null ? "" : source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
