// Stand-in for the host platform: the type of a stored entity; plug-ins clone it and register page-only properties.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends EntityType implements Cloneable {

    private Map<String, EntityType> entities = new LinkedHashMap<>();
    private DynamicObjectType localeType;
    private DynamicCollectionProperty localeProperty;
    private String mainOrg;

    public MainEntityType(String name) {
        super(name);
        entities.put(name, this);
    }

    /** This entity and its entries by key. */
    public Map<String, EntityType> getAllEntities() {
        return entities;
    }

    /** The name of the main-org property, null when none is declared. */
    public String getMainOrg() {
        return mainOrg;
    }

    public DynamicObjectType getOrCreateLocaleType() {
        if (localeType == null) {
            localeType = new DynamicObjectType(getName() + "_l");
            localeProperty = new DynamicCollectionProperty("multilanguagetext", localeType);
        }
        return localeType;
    }

    public DynamicCollectionProperty getLocaleProperty() {
        getOrCreateLocaleType();
        return localeProperty;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        copy.getProperties().putAll(getProperties());
        copy.entities = new LinkedHashMap<>(entities);
        copy.entities.put(getName(), copy);
        copy.mainOrg = mainOrg;
        return copy;
    }
}
