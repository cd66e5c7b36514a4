// Stand-in for the host platform: a field of an entity's metadata; its settings become the field's metadata map.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.metadata.entity.EntityItem;

public class Field extends EntityItem<Object> {

    protected final Map<String, Object> properties = new LinkedHashMap<>();

    public Map<String, Object> getProperties() {
        Map<String, Object> copy = new LinkedHashMap<>(properties);
        copy.put("key", getKey());
        return copy;
    }

    public void setMustInput(boolean mustInput) {
        properties.put("mustInput", mustInput);
    }

    public void setDefValue(Object defValue) {
        properties.put("defValue", defValue);
    }

    public void setDataScope(String dataScope) {
        properties.put("dataScope", dataScope);
    }
}
