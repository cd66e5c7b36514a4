// Stand-in for the host platform: a link in a list row was clicked (source: the bill list).
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {

    private final String fieldName;

    public HyperLinkClickEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
