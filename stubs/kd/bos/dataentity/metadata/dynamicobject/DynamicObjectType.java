// Stand-in for the host platform: the type of a data entity, with the properties registered on it.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {

    private final String name;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The text before the first "_" of the name. */
    public String getAppId() {
        int index = name.indexOf('_');
        return index < 0 ? name : name.substring(0, index);
    }

    public void registerSimpleProperty(IDataEntityProperty property) {
        properties.put(property.getName(), property);
    }

    public Map<String, IDataEntityProperty> getProperties() {
        return properties;
    }
}
