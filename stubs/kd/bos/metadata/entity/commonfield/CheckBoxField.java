// Stand-in for the host platform: a check box field built at run time.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field {

    public void setShowStyle(int showStyle) {
        properties.put("showStyle", showStyle);
    }
}
