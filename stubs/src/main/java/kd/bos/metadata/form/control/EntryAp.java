// Stand-in of the host platform: the appearance of an entry grid; its items are its columns.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.container.ContainerAp;

public class EntryAp extends ContainerAp {

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("type", "entrygrid");
        control.put("columns", control.remove("items"));
        return control;
    }
}
