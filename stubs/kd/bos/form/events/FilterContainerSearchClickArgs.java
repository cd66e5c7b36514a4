// Stand-in for the host platform: the filters of a filter container's search.
package kd.bos.form.events;

import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs {

    private final SearchClickEvent event;

    public FilterContainerSearchClickArgs(SearchClickEvent event) {
        this.event = event;
    }

    public FilterParameter getFilterParameter() {
        return event.getFilterParameter();
    }

    public List<QFilter> getFastQFilters() {
        return event.getFastQFilters();
    }
}
