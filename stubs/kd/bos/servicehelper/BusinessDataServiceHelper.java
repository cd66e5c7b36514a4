// Stand-in for the host platform: loading and saving whole data entities in the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return load(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return load(entityName, selectFields, filters, orderBy, -1);
    }

    /**
     * selectFields is ignored in this stub, so every property of each object is loaded, while the
     * platform loads only the listed fields.
     */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return Store.get().find(entityName, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject object = Store.get().load(type.getName(), pk);
            if (object != null) {
                result.add(object);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.get().load(entityName, pk);
    }

    /**
     * selectFields is ignored in this stub, so the whole object comes back, unlike the platform,
     * which loads only the listed fields.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return Store.get().load(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.get().load(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] objects = load(entityName, selectFields, filters, null, 1);
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    /**
     * No cache is kept in this stub: each call reads the store the same way loadSingle does.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadSingle(entityName, selectFields, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(MainEntityType type, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject object : load(type.getName(), null, filters)) {
            result.put(object.getPkValue(), object);
        }
        return result;
    }

    public static Object[] save(MainEntityType type, DynamicObject[] objects) {
        return SaveServiceHelper.save(type, objects);
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        DeleteServiceHelper.delete(type, pks);
    }
}
