// Stand-in for the host platform: an amount property.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
}
