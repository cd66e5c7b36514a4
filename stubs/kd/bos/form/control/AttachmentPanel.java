// Stand-in for the host platform: an attachment panel; its files are those bound, else those stored for the form's pk.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IPageCache;
import kd.bos.form.control.events.AttachmentDownLoadEvent;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class AttachmentPanel extends Control {

    private final List<AttachmentDownloadListener> downloadListeners = new ArrayList<>();
    private List<Map<String, Object>> attachments;
    private final List<Map<String, Object>> uploads = new ArrayList<>();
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

    /** The files bound, else those stored for the form's pk, then those uploaded and not yet kept; a new list each time. */
    public List<Map<String, Object>> getAttachmentData() {
        List<Map<String, Object>> data = new ArrayList<>(attachments != null ? attachments
                : AttachmentServiceHelper.getAttachments(getView().getFormShowParameter().getFormId(),
                        getView().getModel().getDataEntity().getPkValue(), getKey()));
        data.addAll(uploads);
        return data;
    }

    /** The user uploads a file: the panel holds it until its bill is stored (keepUploads). */
    public void upload(String name) {
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("name", name);
        file.put("url", "attachment/" + name);
        file.put("status", "success");
        uploads.add(file);
        cacheUploads();
        show(getAttachmentData().size() + " file(s)");
    }

    /** The files uploaded and not yet kept stand in the page cache under "TampAttCache" + page id: a JSON object of them by panel key. */
    private void cacheUploads() {
        IPageCache cache = getView().getPageCache();
        String cacheKey = "TampAttCache" + getView().getPageId();
        JSONObject cached = cache.get(cacheKey) == null ? new JSONObject() : JSON.parseObject(cache.get(cacheKey));
        if (uploads.isEmpty()) {
            cached.remove(getKey());
        } else {
            cached.put(getKey(), uploads);
        }
        if (cached.isEmpty()) {
            cache.remove(cacheKey);
        } else {
            cache.put(cacheKey, cached.toJSONString());
        }
    }

    /** The bill is stored: the files uploaded are kept with it. */
    public void keepUploads(Object pk) {
        if (!uploads.isEmpty()) {
            AttachmentServiceHelper.upload(getView().getFormShowParameter().getFormId(), String.valueOf(pk), getKey(), uploads);
            uploads.clear();
            cacheUploads();
        }
    }

    /** The user downloads a file of the panel: the view records its url, then the download listeners hear it. */
    public void download(int index) {
        getView().download(String.valueOf(getAttachmentData().get(index).get("url")));
        for (AttachmentDownloadListener listener : new ArrayList<>(downloadListeners)) {
            listener.attachmentAfterDownload(new AttachmentDownLoadEvent(this));
        }
    }

    public void remove(Map<String, Object> attachment) {
        if (attachments != null) {
            attachments.remove(attachment);
        }
        uploads.remove(attachment);
        cacheUploads();
        show(getAttachmentData().size() + " file(s)");
    }
}
