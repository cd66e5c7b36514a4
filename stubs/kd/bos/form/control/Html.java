// Stand-in for the host platform: an html control.
package kd.bos.form.control;

public class Html extends Control {

    public void setConent(String content) {
        show(content);
    }
}
