// Stand-in for the host platform: hears a filter container being set up.
package kd.bos.form.control.events;

public interface FilterContainerInitListener {

    void filterContainerInit(FilterContainerInitEvent args);
}
