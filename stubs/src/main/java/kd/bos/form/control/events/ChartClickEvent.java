// Stand-in of the host platform: a click on a chart: the category clicked and its value.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ChartClickEvent extends EventObject {

    private final String name;
    private final Number value;

    public ChartClickEvent(Object source, String name, Number value) {
        super(source);
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Number getValue() {
        return value;
    }
}
