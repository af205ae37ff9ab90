// Stand-in of the host platform: sent before a basedata field shows its record's detail.
package kd.bos.form.field.events;

import kd.bos.form.events.CancelEventArgs;

public class BeforeF7ViewDetailEvent extends CancelEventArgs {

    private final Object pkId;

    public BeforeF7ViewDetailEvent(Object source, Object pkId) {
        super(source);
        this.pkId = pkId;
    }

    public Object getPkId() {
        return pkId;
    }
}
