// Stand-in for the host platform: a control of a form, found by its key.
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

public class Control {

    private String key;
    private IFormView view;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** Records on the view what this control now shows. */
    protected void show(Object value) {
        if (view instanceof FormView) {
            ((FormView) view).showValue(key, value);
        }
    }
}
