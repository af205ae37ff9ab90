// Stand-in of the host platform: the grid of a tree entry.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {

    public void setCollapseable(boolean collapseable) {
        log("collapseable " + key + " = " + collapseable);
    }
}
