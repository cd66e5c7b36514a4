// Stand-in for the host platform: the design of a field's edit control built at run time.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

/**
 * Setters store settings in the inherited properties map; createControl also adds the bound
 * field's properties when a field is set, and newControl gives DecimalEdit only for a
 * DecimalField.
 */
public class FieldAp extends ControlAp {

    private Field field;

    public void setField(Field field) {
        this.field = field;
    }

    public void setFieldStyle(int fieldStyle) {
        properties.put("fieldStyle", fieldStyle);
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        properties.put("fireUpdEvt", fireUpdEvt);
    }

    public void setFullLine(boolean fullLine) {
        properties.put("fullLine", fullLine);
    }

    public void setHeight(LocaleString height) {
        properties.put("height", height.getLocaleValue());
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        properties.put("noDisplayScaleZero", noDisplayScaleZero);
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        if (field != null) {
            control.put("field", field.getProperties());
        }
        return control;
    }

    @Override
    protected Control newControl() {
        return field instanceof DecimalField ? new DecimalEdit() : new FieldEdit();
    }
}
