// Stand-in for the host platform: hears the search of a filter container.
package kd.bos.form.control.events;

public interface SearchClickListener {

    void search(SearchClickEvent evt);
}
