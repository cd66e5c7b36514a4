// Stand-in for the host platform: a countdown control; the view records its duration once started.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.Control;

public class CountDown extends Control {

    private final List<CountDownListener> countDownListeners = new ArrayList<>();
    private int duration;

    public void addCountDownListener(CountDownListener listener) {
        countDownListeners.add(listener);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void start() {
        show(duration + "s");
    }
}
