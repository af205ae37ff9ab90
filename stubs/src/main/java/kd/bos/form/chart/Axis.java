// Stand-in of the host platform: an axis of a chart, with its name, kind, categories and properties.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Axis {

    private final String name;
    private final AxisType type;
    private List<String> categorys = new ArrayList<>();
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public void setCategorys(List<String> categorys) {
        this.categorys = new ArrayList<>(categorys);
    }

    public void setPropValue(String prop, Object value) {
        props.put(prop, value);
    }

    @Override
    public String toString() {
        return type + (name == null || name.isEmpty() ? "" : " \"" + name + "\"") + (type == AxisType.category ? " " + categorys : "")
                + (props.isEmpty() ? "" : " " + props);
    }
}
