// Stand-in of the host platform: a bar chart.
package kd.bos.form.chart;

public class BarChart extends Chart {

    public BarSeries createBarSeries(String name) {
        BarSeries bar = new BarSeries(name);
        series.add(bar);
        return bar;
    }
}
