// Stand-in for the host platform: a cell of an entry grid was clicked (source: the grid).
package kd.bos.form.control.events;

import java.util.EventObject;

public class CellClickEvent extends EventObject {

    public CellClickEvent(Object source) {
        super(source);
    }
}
