// Stand-in of the host platform: sent before a button's click.
package kd.bos.form.control.events;

import kd.bos.form.events.CancelEventArgs;

public class BeforeClickEvent extends CancelEventArgs {

    public BeforeClickEvent(Object source) {
        super(source);
    }
}
