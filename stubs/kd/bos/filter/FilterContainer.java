// Stand-in for the host platform: the filter container of a form or list.
package kd.bos.filter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.orm.query.QFilter;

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

    /** The container is set up with its common filter columns: the init listeners hear them. */
    public void init(List<FilterColumn> commonFilterColumns) {
        FilterContainerInitEvent event = new FilterContainerInitEvent(this, commonFilterColumns);
        for (FilterContainerInitListener listener : new ArrayList<>(initListeners)) {
            listener.filterContainerInit(event);
        }
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addSearchClickListener(SearchClickListener listener) {
        searchClickListeners.add(listener);
    }

    /**
     * The user searches with the values chosen in the filter panel, "FIELD:VALUE[,FIELD:VALUE]"; a date
     * range "FIELD:yyyy-MM-dd~yyyy-MM-dd" covers its days whole. The search click listeners hear the filters.
     */
    public void search(String chosen) {
        SearchClickEvent event = new SearchClickEvent(this);
        for (String condition : chosen.split(",")) {
            String[] fieldValue = condition.split(":", 2);
            String[] range = fieldValue[1].split("~");
            event.getFilterParameter().getQFilters().add(range.length == 2
                    ? new QFilter(fieldValue[0], ">=", day(range[0], 0L)).and(fieldValue[0], "<=", day(range[1], 86399999L))
                    : new QFilter(fieldValue[0], "=", fieldValue[1]));
        }
        for (SearchClickListener listener : new ArrayList<>(searchClickListeners)) {
            listener.search(event);
        }
    }

    private static Date day(String day, long offset) {
        try {
            return new Date(new SimpleDateFormat("yyyy-MM-dd").parse(day).getTime() + offset);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
