// Stand-in for the host platform: a decimal property.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {

    /** A decimal (or amount) starts at zero. */
    @Override
    public Object getDefaultValue() {
        return BigDecimal.ZERO;
    }
}
