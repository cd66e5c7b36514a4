// Stand-in for the host platform: hears the user selecting a tab page.
package kd.bos.form.control.events;

public interface TabSelectListener {

    void tabSelected(TabSelectEvent evt);
}
