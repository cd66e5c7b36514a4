// Stand-in for the host platform: a decimal field built at run time.
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field {

    public void setScale(int scale) {
        properties.put("scale", scale);
    }

    public void setZeroShow(boolean zeroShow) {
        properties.put("zeroShow", zeroShow);
    }
}
