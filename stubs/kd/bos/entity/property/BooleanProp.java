// Stand-in for the host platform: a check-box property.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    private Object defaultValue;

    /** The value a new data entity starts with, null when none. */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
