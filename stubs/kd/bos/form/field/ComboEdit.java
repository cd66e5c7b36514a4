// Stand-in for the host platform: the edit control of a combo field.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {

    public void setComboItems(List<ComboItem> items) {
        List<String> values = new ArrayList<>();
        // This stub keeps only item values and drops captions, unlike the platform's combo.
        for (ComboItem item : items) {
            values.add(item.getValue());
        }
        show(values);
    }
}
