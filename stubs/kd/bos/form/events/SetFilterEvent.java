// Stand-in for the host platform: a list plug-in adds or changes the filters of its rows.
package kd.bos.form.events;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent {

    private final List<QFilter> qFilters;

    public SetFilterEvent(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
