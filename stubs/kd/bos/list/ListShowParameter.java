// Stand-in for the host platform: opens the list of a bill form.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private String caption;
    private boolean hasRight;
    private boolean multiSelect = true;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** The bill form id's text before the first "_". */
    @Override
    public String getServiceAppId() {
        return billFormId == null ? null : billFormId.split("_")[0];
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    @Override
    public String toString() {
        return "list of " + billFormId + (caption == null ? "" : " \"" + caption + "\"") + (getOpenStyle().getShowType() == null ? "" : " " + getOpenStyle()) + " " + getCustomParams();
    }
}
