// Stand-in for the host platform: the object-relational access, over the in-memory store.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return ID.genLongId();
    }

    public long genLongId(DynamicObjectType type) {
        return ID.genLongId();
    }

    public DynamicObjectCollection query(String entityName, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entityName), null);
        for (DynamicObject object : Store.get().find(entityName, filters, null, -1)) {
            rows.add(object);
        }
        return rows;
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return Store.get().query(entityName, selectFields, filters, orderBy, -1);
    }
}
