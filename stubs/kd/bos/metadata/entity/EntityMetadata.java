// Stand-in for the host platform: an entity's metadata: its items, one per field the layout lists (id = key).
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata {

    private final List<EntityItem<?>> items = new ArrayList<>();

    public EntityMetadata(List<String> fields) {
        for (String key : fields) {
            Field field = new Field();
            field.setId(key);
            field.setKey(key);
            items.add(field);
        }
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
