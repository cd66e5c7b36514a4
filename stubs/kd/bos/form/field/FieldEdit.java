// Stand-in for the host platform: the edit control of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private boolean mustInput;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        show(mustInput ? "must input" : "may stay empty");
    }

    public boolean isMustInput() {
        return mustInput;
    }
}
