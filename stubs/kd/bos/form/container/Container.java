// Stand-in for the host platform: a container of controls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    /** Controls sent to the client as metadata maps; the view records them under their keys. */
    public void addControls(List<Map<String, Object>> controls) {
        for (Map<String, Object> control : controls) {
            getView().updateControlMetadata((String) control.get("key"), control);
        }
    }
}
