// Stand-in for the host platform: a property holding rows (here: the locale rows of a type).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicCollectionProperty implements IDataEntityProperty {

    private final String name;
    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        this.name = name;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }
}
