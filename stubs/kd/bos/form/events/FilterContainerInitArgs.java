// Stand-in for the host platform: a list's filter container is set up.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;

public class FilterContainerInitArgs {

    private final FilterContainerInitEvent filterContainerInitEvent;
    private final List<FilterColumn> schemeFilterColumns = new ArrayList<>();

    public FilterContainerInitArgs(FilterContainerInitEvent filterContainerInitEvent) {
        this.filterContainerInitEvent = filterContainerInitEvent;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return filterContainerInitEvent;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return filterContainerInitEvent.getCommonFilterColumns();
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }
}
