// Stand-in of the host platform: a chart control. A plug-in clears it, adds axes and series, and
// refreshes it; the view records what is drawn. A click on a bar or point reaches the click listeners
// as a ChartClickEvent.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.control.events.ClickListener;

public abstract class Chart extends Control {

    private Axis xAxis;
    private Axis yAxis;
    protected final List<Series> series = new ArrayList<>();
    private final Map<Position, String> margins = new EnumMap<>(Position.class);

    public Axis createXAxis(String name, AxisType type) {
        xAxis = new Axis(name, type);
        return xAxis;
    }

    public Axis createYAxis(String name, AxisType type) {
        yAxis = new Axis(name, type);
        return yAxis;
    }

    public void setMargin(Position position, String margin) {
        margins.put(position, margin);
    }

    public void clearData() {
        xAxis = null;
        yAxis = null;
        series.clear();
    }

    /** Sends what is drawn to the client: the view records the axes and series. */
    public void refresh() {
        log("chart " + key + ": x " + xAxis + ", y " + yAxis + ", series " + series + (margins.isEmpty() ? "" : ", margins " + margins));
    }

    /** The user clicks the bar or point of a category. */
    public void click(String name, Number value) {
        EventObject e = new ChartClickEvent(this, name, value);
        for (ClickListener listener : getClickListeners()) {
            listener.click(e);
        }
    }
}
