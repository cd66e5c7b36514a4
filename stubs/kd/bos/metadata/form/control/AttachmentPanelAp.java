// Stand-in for the host platform: the design of an attachment panel built at run time.
package kd.bos.metadata.form.control;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class AttachmentPanelAp extends ControlAp {

    public void setLock(String lock) {
        properties.put("lock", lock);
    }

    public void setMaxAtmSize(int maxAtmSize) {
        properties.put("maxAtmSize", maxAtmSize);
    }

    @Override
    protected Control newControl() {
        return new AttachmentPanel();
    }
}
