// Stand-in of the host platform: a series drawn as bars, with the bars' width and value labels.
package kd.bos.form.chart;

public class BarSeries extends Series {

    private String barWidth;
    private Label label = new Label();

    public BarSeries(String name) {
        super(name);
    }

    public void setBarWidth(String barWidth) {
        this.barWidth = barWidth;
    }

    public Label getLabel() {
        return label;
    }

    public void setLabel(Label label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return super.toString() + (barWidth == null ? "" : " width " + barWidth) + " labels " + label;
    }
}
