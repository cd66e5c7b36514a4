// Stand-in for the host platform: an attachment panel; its files are those bound, else those stored for the form's pk.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class AttachmentPanel extends Control {

    private final List<AttachmentDownloadListener> downloadListeners = new ArrayList<>();
    private List<Map<String, Object>> attachments;
    private boolean defaultCollapse = true;

    public void addDownloadListener(AttachmentDownloadListener listener) {
        downloadListeners.add(listener);
    }

    public void setDefaultCollapse(boolean defaultCollapse) {
        this.defaultCollapse = defaultCollapse;
    }

    public void bindData(List<Map<String, Object>> attachments) {
        this.attachments = new ArrayList<>(attachments);
        show(this.attachments.size() + " file(s)");
    }

    public List<Map<String, Object>> getAttachmentData() {
        if (attachments == null) {
            attachments = new ArrayList<>(AttachmentServiceHelper.getAttachments(getView().getFormShowParameter().getFormId(),
                    getView().getModel().getDataEntity().getPkValue(), getKey()));
        }
        return attachments;
    }

    public void remove(Map<String, Object> attachment) {
        getAttachmentData().remove(attachment);
        show(attachments.size() + " file(s)");
    }
}
