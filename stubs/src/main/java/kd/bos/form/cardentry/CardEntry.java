// Stand-in of the host platform: an entry shown as cards; selecting a card focuses its row.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    public void selectCard(int row) {
        view.getModel().setEntryCurrentRowIndex(key, row);
        log("select card " + key + "[" + row + "]");
    }

    /** Shows or hides child controls (panels of the card) on one card. */
    public void setChildVisible(boolean visible, int row, String... keys) {
        log("visible " + visible + " on card " + key + "[" + row + "]: " + String.join(", ", keys));
    }
}
