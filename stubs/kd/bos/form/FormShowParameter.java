// Stand-in for the host platform: what to open, how, and with which parameters.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;

public class FormShowParameter {

    private static final AtomicLong PAGES = new AtomicLong();

    private final String pageId = "page" + PAGES.incrementAndGet();
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private OpenStyle openStyle = new OpenStyle();
    private OperationStatus status = OperationStatus.ADDNEW;
    private String formId;
    private String parentFormId;
    private CloseCallBack closeCallBack;

    /** Reads "formId" and "pkId" from the map. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId((String) map.get("formId"));
        parameter.setPkId(map.get("pkId"));
        return parameter;
    }

    public String getPageId() {
        return pageId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** The form id's text before the first "_". */
    public String getServiceAppId() {
        return formId == null ? null : formId.split("_")[0];
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public FormShowParameter getShowParameter() {
        return this;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    @Override
    public String toString() {
        return formId + " " + status + (openStyle.getShowType() == null ? "" : " " + openStyle) + " " + customParams;
    }
}
