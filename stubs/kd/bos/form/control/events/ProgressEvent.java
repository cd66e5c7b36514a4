// Stand-in for the host platform: a progress bar asks for its progress.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ProgressEvent extends EventObject {

    private int progress;
    private String text;

    public ProgressEvent(Object source) {
        super(source);
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getProgress() {
        return progress;
    }

    public String getText() {
        return text;
    }
}
