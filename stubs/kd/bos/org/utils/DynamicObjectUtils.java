// Stand-in for the host platform: copies the values of one data entity into another (entries as new rows, references shared).
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectUtils {

    public static void copy(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> entry : new ArrayList<>(source.getValues().entrySet())) {
            if (entry.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(entry.getKey());
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) entry.getValue()) {
                    copy(row, rows.addNew());
                }
            } else {
                target.set(entry.getKey(), entry.getValue());
            }
        }
    }
}
