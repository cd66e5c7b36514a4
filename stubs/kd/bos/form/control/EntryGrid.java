// Stand-in for the host platform: the grid of an entry, with its selected rows and click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {

    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int row) {
        selectRows(new int[]{row}, row);
    }

    /** Selects the rows and makes focusRow the entry's current row. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        if (getView() != null) {
            getView().getModel().setEntryCurrentRowIndex(getKey(), focusRow);
        }
        show(selectRows.length + " row(s) selected");
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        if (getView() != null) {
            getView().updateControlMetadata(getKey() + "." + fieldKey, Collections.singletonMap(property, value));
        }
    }

    /** The user clicks a row: it becomes the selection, then the row click listeners hear it. */
    public void rowClick(int row) {
        selectRows(row);
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(new RowClickEvent(this));
        }
    }

    /** The user clicks a cell of a row: the row becomes the selection, then the cell click listeners hear it. */
    public void cellClick(int row) {
        selectRows(row);
        for (CellClickListener listener : new ArrayList<>(cellClickListeners)) {
            listener.cellClick(new CellClickEvent(this));
        }
    }
}
