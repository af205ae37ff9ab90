// Stand-in of the host platform: the kind of a chart axis: categories or values.
package kd.bos.form.chart;

public enum AxisType {
    category, value
}
