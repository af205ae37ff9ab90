// Stand-in of the host platform: the grid of a tree entry.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {

    public void setCollapseable(boolean collapseable) {
        log("collapseable " + key + " = " + collapseable);
    }

    /** Opens the rows (0-based indexes) to show their children. */
    public void expand(int[] rows) {
        log("expand " + key + " " + java.util.Arrays.toString(rows));
    }

    /** Folds the rows (0-based indexes) to hide their children. */
    public void collapse(int[] rows) {
        log("collapse " + key + " " + java.util.Arrays.toString(rows));
    }

    public void setRowBackcolor(String color, int[] rows) {
        log("back color " + key + " " + color + " " + java.util.Arrays.toString(rows));
    }
}
