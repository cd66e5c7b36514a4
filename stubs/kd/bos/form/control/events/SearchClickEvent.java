// Stand-in for the host platform: the search of a filter container, with its filters.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class SearchClickEvent extends EventObject {

    private final FilterParameter filterParameter = new FilterParameter();
    private final List<QFilter> fastQFilters = new ArrayList<>();

    public SearchClickEvent(Object source) {
        super(source);
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }
}
