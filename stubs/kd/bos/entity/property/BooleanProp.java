// Stand-in for the host platform: a check-box property.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    private Object defaultValue = Boolean.FALSE;

    /** The value a new data entity starts with, false unless set. */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
