// Stand-in for the host platform: a button; a click reaches its click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

public class Button extends Control {

    private final List<ClickListener> clickListeners = new ArrayList<>();

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void click() {
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.click(new EventObject(this));
        }
    }
}
