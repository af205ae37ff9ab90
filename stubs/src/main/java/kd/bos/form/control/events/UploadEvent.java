// Stand-in of the host platform: a file uploaded to, or removed from, an attachment panel.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {

    public UploadEvent(Object source) {
        super(source);
    }
}
