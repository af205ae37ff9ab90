// Stand-in of the host platform: a histogram (a bar chart of counts).
package kd.bos.form.chart;

public class HistogramChart extends BarChart {
}
