// Replacement of the outside shared library kd.tmc.fbp: the base of treasury bill plug-ins. A field's
// posted value reaches verifyInput with the field's key.
package kd.tmc.fbp.formplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;

public abstract class AbstractTmcBillEdit extends AbstractBillPlugIn {

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        verifyInput(((Control) e.getSource()).getKey(), e.getValue(), e);
    }

    /** Checks a posted value; cancelling the event keeps the model's value. */
    protected void verifyInput(String key, Object value, BeforeFieldPostBackEvent e) {
    }
}
