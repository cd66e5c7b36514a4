// Stand-in for the host platform: a tab; selecting a page reaches its tab select listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.mvc.form.FormView;

public class Tab extends Container {

    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    /** Shows a page; the view records it under "<tab key>.active", apart from the tab's own metadata (its pages). */
    public void activeTab(String pageKey) {
        if (getView() instanceof FormView) {
            ((FormView) getView()).showValue(getKey() + ".active", pageKey);
        }
    }

    /** The user selects a page of this tab. */
    public void select(String pageKey) {
        activeTab(pageKey);
        for (TabSelectListener listener : new ArrayList<>(tabSelectListeners)) {
            listener.tabSelected(new TabSelectEvent(this, pageKey));
        }
    }
}
