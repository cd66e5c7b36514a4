// Stand-in for the host platform: hears clicks of a button.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    void click(EventObject evt);
}
