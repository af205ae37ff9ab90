// Stand-in of the host platform: the appearance of a field as a column of an entry grid.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldAp extends ControlAp {

    private Field field;
    private boolean fireUpdEvt;

    public void setField(Field field) {
        this.field = field;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("field", field == null ? null : field.getKey());
        control.put("fieldType", field == null ? null : field.getType());
        control.put("fireUpdEvt", fireUpdEvt);
        return control;
    }
}
