// Stand-in for the host platform: an integer property.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
}
