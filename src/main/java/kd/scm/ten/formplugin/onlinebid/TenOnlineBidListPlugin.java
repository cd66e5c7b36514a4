/*
 * Filters the online quotation list and opens a clicked quotation from it. When the list is opened
 * with the viewhistory parameter, setFilter limits rows to one bid project and one supplier in two
 * bill statuses. A click on the project name column opens that bill read-only in a new tab and
 * passes on the list's own parameters.
 */
package kd.scm.ten.formplugin.onlinebid;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * description: 网上报价列表
 */
public class TenOnlineBidListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object bidProjectId = formShowParameter.getCustomParam("bidProjectId");
        Object supplier = formShowParameter.getCustomParam("supplier");
        String viewHistory = (String) formShowParameter.getCustomParam("viewhistory");
        // Filters are added only when the viewhistory parameter equals viewhistory; otherwise the
        // list keeps its default rows.
        if (StringUtils.isNotEmpty(viewHistory) && "viewhistory".equals(viewHistory)) {
            List<QFilter> qFilterList = e.getQFilters();
            qFilterList.add(new QFilter("bidproject", "=", bidProjectId));
            qFilterList.add(new QFilter("supplier", "=", supplier));
            qFilterList.add(new QFilter("billstatus", "in", new String[]{"XX", "J"}));
        }

    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if ("bidproject_name".equals(fieldName)) {
            BillList billListAp = (BillList) args.getHyperLinkClickEvent().getSource();
            ListSelectedRow selectedRowInfo = billListAp.getCurrentSelectedRowInfo();
            String billFormId = billListAp.getBillFormId();
            if (selectedRowInfo != null) {
                // Cancels the default hyperlink action so that only the form opened below is
                // shown.
                args.setCancel(true);
                // The app id is the bill form id up to its first underscore, so a form id abc_def
                // gives abc.
                String appId = billFormId.split("_")[0];
                Object pkId = selectedRowInfo.getPrimaryKeyValue();
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                Object bidProjectId = formShowParameter.getCustomParam("bidProjectId");
                Object myTenderId = formShowParameter.getCustomParam("myTenderId");
                // Opens in view status with the row's key as both the primary key and onlineBidId.
                // bidProjectId and myTenderId are passed on unchanged from this list's parameters.
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setPkId(pkId);
                showParameter.setCustomParam("onlineBidId", pkId);
                showParameter.setCustomParam("appId", appId);
                showParameter.setCustomParam("bidProjectId", bidProjectId);
                showParameter.setCustomParam("myTenderId", myTenderId);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setFormId(billFormId);
                this.getView().showForm(showParameter);
            }
        }
    }
}
