// Stand-in for the host platform: an entry shown as cards; the view records which child controls a card hides.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            getView().setVisible(visible, key + "#" + row);
        }
    }
}
