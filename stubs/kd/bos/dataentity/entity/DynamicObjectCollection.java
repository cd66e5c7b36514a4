// Stand-in for the host platform: the rows of an entry or a query result.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType rowType;
    private final transient DynamicObject parent;

    public DynamicObjectCollection() {
        this(new DynamicObjectType(""), null);
    }

    public DynamicObjectCollection(DynamicObjectType rowType, DynamicObject parent) {
        this.rowType = rowType;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return rowType;
    }

    public DynamicObject getParent() {
        return parent;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
        return super.add(row);
    }

    /** Adds and returns a new row of this entry, with pk 0 until stored and the default values of its type's properties. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        row.set("id", 0L);
        for (IDataEntityProperty property : rowType.getProperties().values()) {
            if (property instanceof FieldProp && ((FieldProp) property).getDefaultValue() != null) {
                row.set(property.getName(), ((FieldProp) property).getDefaultValue());
            }
        }
        add(row);
        return row;
    }
}
