// Stand-in for the host platform: opens a bill form, new or by its pk.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;
    private String caption;
    private boolean hasRight;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    @Override
    public String toString() {
        return super.toString() + (pkId == null ? "" : " pk=" + pkId);
    }
}
