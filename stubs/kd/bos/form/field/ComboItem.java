// Stand-in for the host platform: one item of a combo field or filter column.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

    private String id;
    private LocaleString caption;
    private String value;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
