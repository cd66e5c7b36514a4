// Stand-in for the host platform: hears cell clicks of an entry grid.
package kd.bos.form.control.events;

public interface CellClickListener {

    void cellClick(CellClickEvent event);

    void cellDoubleClick(CellClickEvent event);
}
