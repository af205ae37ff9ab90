// Stand-in of the host platform: a grid of entry rows, with the focused and selected rows.
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;

public class AbstractGrid extends Control {

    /** The focus row of the grid's entry and the rows selected (the focus row). */
    public EntryState getEntryState() {
        IDataModel model = view.getModel();
        int focus = model.getEntryCurrentRowIndex(key);
        return new EntryState(focus, focus < 0 ? new int[0] : new int[]{focus});
    }

    public static class EntryState {
        private final int focusRow;
        private final int[] selectedRows;

        EntryState(int focusRow, int[] selectedRows) {
            this.focusRow = focusRow;
            this.selectedRows = selectedRows;
        }

        public int getFocusRow() {
            return focusRow;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }
    }
}
