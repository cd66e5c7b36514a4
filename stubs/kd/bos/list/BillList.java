// Stand-in for the host platform: the grid of a list ("billlistap"), over its list view's rows.
package kd.bos.list;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {

    public String getBillFormId() {
        return ((IListView) getView()).getBillFormId();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return ((IListView) getView()).getCurrentSelectedRowInfo();
    }

    public Object getFocusRowPkId() {
        ListSelectedRow row = getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }

    public EntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(getView().getEntityId());
    }

    public void refresh() {
        ((ListView) getView()).refresh();
    }
}
