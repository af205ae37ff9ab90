// Stand-in of the host platform: a side of a chart (margins, label positions).
package kd.bos.form.chart;

public enum Position {
    left, right, top, bottom
}
