// Replacement of the outside shared library kd.tmc.fbp: the base of chart cards. drawChart clears the
// chart, sets the categories (on the x axis, or the y axis when switched) and draws one bar series per
// value array, each styled in turn.
package kd.tmc.fbp.formplugin.chart;

import java.util.Arrays;
import java.util.List;

import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarChart;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.Series;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractLineChartEdit extends AbstractFormPlugin {

    private static final String[] COLORS = {"#40A9FF", "#45DAD1", "#FFC53D", "#73D13D", "#FF7A45"};

    protected void drawChart() {
        Chart chart = getControl(getChartCtlName());
        chart.clearData();
        Axis categories = isSwitchXY() ? chart.createYAxis(getXTitleName(), AxisType.category)
                : chart.createXAxis(getXTitleName(), AxisType.category);
        categories.setCategorys(Arrays.asList(getXValue()));
        initXStyle(categories);
        if (isSwitchXY()) {
            chart.createXAxis(getYTitleName(), AxisType.value);
        } else {
            chart.createYAxis(getYTitleName(), AxisType.value);
        }
        List<Object> values = getSeriesValue();
        for (int i = 0; i < values.size(); i++) {
            Series series = ((BarChart) chart).createBarSeries(getYTitleName());
            initSeriesStyle(i, chart, series, COLORS[i % COLORS.length]);
            series.setData((Number[]) values.get(i));
        }
        chart.refresh();
    }

    protected void initSeriesStyle(int index, Chart chart, Series series, String color) {
        series.setItemColor(color);
    }

    protected void initXStyle(Axis axis) {
    }

    /** Whether the categories go on the y axis (horizontal bars). */
    protected boolean isSwitchXY() {
        return false;
    }

    protected abstract String getChartCtlName();

    protected abstract String getXTitleName();

    protected abstract String getYTitleName();

    protected abstract String[] getXValue();

    /** The series, each an array of numbers (one per category). */
    protected abstract List<Object> getSeriesValue();
}
