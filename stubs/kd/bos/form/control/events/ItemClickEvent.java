// Stand-in for the host platform: a toolbar item was clicked (source: a control keyed by the item).
package kd.bos.form.control.events;

import java.util.EventObject;

public class ItemClickEvent extends EventObject {

    public ItemClickEvent(Object source) {
        super(source);
    }
}
