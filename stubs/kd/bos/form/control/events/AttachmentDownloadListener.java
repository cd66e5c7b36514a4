// Stand-in for the host platform: hears downloads from an attachment panel.
package kd.bos.form.control.events;

public interface AttachmentDownloadListener {

    void attachmentAfterDownload(AttachmentDownLoadEvent evt);
}
