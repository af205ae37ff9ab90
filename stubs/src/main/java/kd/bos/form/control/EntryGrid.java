// Stand-in of the host platform: the grid of an entry.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {

    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public String getEntryKey() {
        return key;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** The user clicks a row: it gets the focus, then the listeners hear it. */
    public void rowClick(int row) {
        view.getModel().setEntryCurrentRowIndex(key, row);
        RowClickEvent e = new RowClickEvent(this, row);
        for (RowClickEventListener listener : rowClickListeners) {
            listener.entryRowClick(e);
        }
    }

    /** Styles cells of the grid; the view records them. */
    public void setCellStyle(List<kd.bos.entity.report.CellStyle> styles) {
        log("cell style " + key + ": " + styles);
    }

    /** The user clicks the hyperlink of a cell. */
    public void hyperLinkClick(String fieldName, int row) {
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener listener : hyperLinkListeners) {
            listener.hyperLinkClick(e);
        }
    }
}
