// Stand-in for the host platform: saving data entities; an entry row is written back through its bill.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        Object[] pks = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            pks[i] = Store.get().save(null, root(objects[i]));
        }
        return pks;
    }

    public static Object[] save(MainEntityType type, DynamicObject[] objects) {
        Object[] pks = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            pks[i] = Store.get().save(type.getName(), objects[i]);
        }
        return pks;
    }

    public static void update(DynamicObject object) {
        save(new DynamicObject[]{object});
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }

    private static DynamicObject root(DynamicObject object) {
        while (object.getParent() != null) {
            object = object.getParent();
        }
        return object;
    }
}
