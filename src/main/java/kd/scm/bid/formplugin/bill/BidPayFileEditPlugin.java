/*
 * Both the pay-list id and the click details arrive as custom params on the show parameter. The
 * parent reads the returned map once this voucher form closes.
 */
package kd.scm.bid.formplugin.bill;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * 缴费凭证：新凭证记下所属的缴费清单（paylistid）；关闭时把点击的字段、行和凭证附件数交回打开它的缴费页面。
 */
public class BidPayFileEditPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs only for new data, so an existing voucher that is opened keeps its stored
        // paylistid.
        this.getModel().setValue("paylistid", this.getView().getFormShowParameter().getCustomParam("paylistid"));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> map = new HashMap<>();
        map.put("clickFieldName", parameter.getCustomParam("clickFieldName"));
        map.put("clickRow", parameter.getCustomParam("clickRow"));
        // Counted from the "attachmentpanelap" panel of this form and pk at close time.
        map.put("size", AttachmentServiceHelper.getAttachments(parameter.getFormId(),
                this.getModel().getDataEntity().getPkValue(), "attachmentpanelap").size());
        // Sent from beforeClosed, so the map goes back on each close attempt, whether or not the
        // voucher was saved.
        this.getView().returnDataToParent(map);
    }
}
