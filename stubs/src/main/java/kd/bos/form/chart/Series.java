// Stand-in of the host platform: a series of a chart: its name, values and colour.
package kd.bos.form.chart;

import java.util.Arrays;

import kd.bos.standin.Values;

public class Series {

    private final String name;
    private Number[] data = new Number[0];
    private String itemColor;

    public Series(String name) {
        this.name = name;
    }

    public void setData(Number[] data) {
        this.data = data == null ? new Number[0] : data;
    }

    public void setItemColor(String itemColor) {
        this.itemColor = itemColor;
    }

    @Override
    public String toString() {
        return (name == null || name.isEmpty() ? "" : name + " ") + Values.format(Arrays.asList((Object[]) data)) + (itemColor == null ? "" : " " + itemColor);
    }
}
