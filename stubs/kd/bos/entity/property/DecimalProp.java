// Stand-in for the host platform: a decimal property.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
}
