// Stand-in of the host platform: the value labels of a series.
package kd.bos.form.chart;

public class Label {

    private boolean show;
    private Position position;

    public void setShow(Boolean show) {
        this.show = show;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    @Override
    public String toString() {
        return show ? "shown " + position : "hidden";
    }
}
