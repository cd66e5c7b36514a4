// Stand-in for the host platform: what a plug-in sees of a list.
package kd.bos.list;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    String getBillFormId();

    ListSelectedRow getCurrentSelectedRowInfo();

    ListSelectedRowCollection getSelectedRows();

    List<Long> getSelectedMainOrgIds();
}
