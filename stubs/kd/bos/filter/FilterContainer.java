// Stand-in for the host platform: the filter container of a form or list.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterContainer extends Control {

    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<BeforeFilterF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<SearchClickListener> searchClickListeners = new ArrayList<>();
    private String billFormId;

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addSearchClickListener(SearchClickListener listener) {
        searchClickListeners.add(listener);
    }
}
