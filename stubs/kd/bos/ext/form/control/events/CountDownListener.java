// Stand-in for the host platform: hears a countdown control.
package kd.bos.ext.form.control.events;

public interface CountDownListener {
}
