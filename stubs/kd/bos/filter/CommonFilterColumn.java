// Stand-in for the host platform: a common column of a filter container, with its combo items.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {

    private String key;
    private LocaleString caption;
    private List<ComboItem> comboItems = new ArrayList<>();
    private Object defaultValue;
    private boolean mustInput;

    public void setKey(String key) {
        this.key = key;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
