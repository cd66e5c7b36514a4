// Stand-in for the host platform: a plug-in that reports the progress of its progress bar.
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent evt);
}
