// Stand-in for the host platform: a row of an entry grid was clicked (source: the grid).
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {

    public RowClickEvent(Object source) {
        super(source);
    }
}
