// Stand-in for the host platform: a multi-language text field built at run time.
package kd.bos.metadata.entity.commonfield;

public class MuliLangTextField extends Field {

    public void setMaxLength(int maxLength) {
        properties.put("maxLength", maxLength);
    }

    public void setMutiLine(boolean mutiLine) {
        properties.put("mutiLine", mutiLine);
    }
}
