// Stand-in for the host platform: a progress bar (its ticks come from the client).
package kd.bos.form.control;

public class ProgressBar extends Control {

    public void setPercent(int percent, String text) {
        show(percent + "% " + text);
    }

    /** The client asks for the progress from here on. */
    public void start() {
    }
}
