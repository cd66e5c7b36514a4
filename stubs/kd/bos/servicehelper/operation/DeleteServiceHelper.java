// Stand-in for the host platform: deleting data entities by filter or by pks.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject object : Store.get().find(entityName, filters, null, -1)) {
            count += Store.get().delete(entityName, object.getPkValue()) ? 1 : 0;
        }
        return count;
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            count += Store.get().delete(type.getName(), pk) ? 1 : 0;
        }
        return count;
    }
}
