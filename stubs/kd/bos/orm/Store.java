// Stand-in for the host platform: the one in-memory store behind the data services.
package kd.bos.orm;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * Tables of stored objects by entity name. A reference is kept as entity + pk and resolved again
 * on each load; loads return fresh copies. Names in entity-alias.properties: "view.X=Y" reads and
 * writes Y under the name X; "kind.X=Y" keeps X's rows in Y, marked by entitytypeid = X; "multilang" lists the
 * multi-language property names.
 */
public class Store {

    private static final Store INSTANCE = new Store();
    private static final int MAX_DEPTH = 6;

    private final Map<String, Map<String, DynamicObject>> tables = new HashMap<>();
    private final Map<String, String> views = new HashMap<>();
    private final Map<String, String> kinds = new HashMap<>();
    private final List<String> multiLanguage = new ArrayList<>();

    private Store() {
        Properties aliases = new Properties();
        try (InputStream in = Store.class.getResourceAsStream("/entity-alias.properties")) {
            if (in != null) {
                aliases.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (String key : aliases.stringPropertyNames()) {
            if (key.startsWith("view.")) {
                views.put(key.substring(5), aliases.getProperty(key).trim());
            } else if (key.startsWith("kind.")) {
                kinds.put(key.substring(5), aliases.getProperty(key).trim());
            }
        }
        multiLanguage.addAll(Arrays.asList(aliases.getProperty("multilang", "").split("\\s*,\\s*")));
    }

    /** Whether values of this property name are multi-language (the "multilang" names of the settings). */
    public boolean isMultiLanguage(String name) {
        return multiLanguage.contains(name);
    }

    public static Store get() {
        return INSTANCE;
    }

    public synchronized void clear() {
        tables.clear();
    }

    /** The entity whose table holds the rows of this name. */
    public String storedName(String name) {
        String stored = views.getOrDefault(name, name);
        return kinds.getOrDefault(stored, stored);
    }

    private String kindOf(String name) {
        String viewed = views.getOrDefault(name, name);
        return kinds.containsKey(viewed) || kinds.containsValue(viewed) ? viewed : null;
    }

    private Map<String, DynamicObject> table(String name) {
        return tables.computeIfAbsent(storedName(name), k -> new LinkedHashMap<>());
    }

    /** Stores a copy under the object's type name (or the given name); returns its pk, set on the object too. */
    public synchronized Object save(String entityName, DynamicObject object) {
        String name = entityName != null ? entityName : object.getDataEntityType().getName();
        Object pk = object.getPkValue();
        if (pk == null || "0".equals(pk.toString())) {
            pk = ID.genLongId();
            object.set("id", pk);
        }
        DynamicObject stored = toStored(object);
        String kind = kindOf(name);
        if (kind != null && stored.getString("entitytypeid") == null) {
            stored.set("entitytypeid", kind);
        }
        table(name).put(pk.toString(), stored);
        return pk;
    }

    public synchronized boolean delete(String entityName, Object pk) {
        return pk != null && table(entityName).remove(pk.toString()) != null;
    }

    /** A fresh copy of one stored object, or null. */
    public synchronized DynamicObject load(String entityName, Object pk) {
        return pk == null ? null : load(entityName, pk, 0);
    }

    private DynamicObject load(String entityName, Object pk, int depth) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        DynamicObject stored = table(entityName).get(String.valueOf(pk));
        if (stored == null || !ofKind(entityName, stored)) {
            return null;
        }
        DynamicObject copy = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        copyValues(stored, copy, depth);
        return copy;
    }

    private boolean ofKind(String entityName, DynamicObject stored) {
        String viewed = views.getOrDefault(entityName, entityName);
        String mark = stored.getString("entitytypeid");
        return !kinds.containsKey(viewed) || mark == null || viewed.equals(mark);
    }

    /** Fresh copies of all objects of an entity that pass the filters, ordered, at most top (top < 0: all). */
    public synchronized List<DynamicObject> find(String entityName, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> result = new ArrayList<>();
        for (String pk : new ArrayList<>(table(entityName).keySet())) {
            DynamicObject object = load(entityName, pk, 0);
            if (object != null && QFilter.testAll(filters, object, null)) {
                result.add(object);
            }
        }
        sort(result, orderBy);
        return top >= 0 && result.size() > top ? new ArrayList<>(result.subList(0, top)) : result;
    }

    /** Flat rows keyed by the selected names; a path through an entry gives one row per entry row. */
    public synchronized DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String> fields = new ArrayList<>();
        for (String field : (selectFields == null ? "id" : selectFields).split(",")) {
            if (!field.trim().isEmpty()) {
                fields.add(field.trim());
            }
        }
        List<Object[]> matches = new ArrayList<>();
        for (DynamicObject object : find(entityName, null, null, -1)) {
            for (Map<String, DynamicObject> bound : expand(object, entryChain(object, fields), 0, new LinkedHashMap<>())) {
                if (QFilter.testAll(filters, object, bound)) {
                    matches.add(new Object[]{object, bound});
                }
            }
        }
        sortRows(matches, orderBy);
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entityName), null);
        for (Object[] match : matches) {
            if (top >= 0 && rows.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(new DynamicObjectType(entityName));
            for (String field : fields) {
                @SuppressWarnings("unchecked")
                List<Object> values = QFilter.values((DynamicObject) match[0], field, "", (Map<String, DynamicObject>) match[1]);
                Object value = values.isEmpty() ? null : values.get(0);
                row.getValues().put(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                        : value instanceof LocaleString ? value.toString() : value);
            }
            rows.add(row);
        }
        return rows;
    }

    /** The deepest chain of entries that the selected paths pass through, e.g. [bidsection, bidsection.supplierentry]. */
    private static List<String> entryChain(DynamicObject object, List<String> fields) {
        List<String> deepest = Collections.emptyList();
        for (String field : fields) {
            List<String> chain = new ArrayList<>();
            String[] parts = field.split("\\.");
            Object current = object;
            String prefix = "";
            for (int i = 0; i < parts.length - 1 && current instanceof DynamicObject; i++) {
                prefix = prefix.isEmpty() ? parts[i] : prefix + "." + parts[i];
                Object value = ((DynamicObject) current).get(parts[i]);
                if (value instanceof DynamicObjectCollection) {
                    chain.add(prefix);
                    DynamicObjectCollection rows = (DynamicObjectCollection) value;
                    value = rows.isEmpty() ? null : rows.get(0);
                }
                current = value;
            }
            if (chain.size() > deepest.size()) {
                deepest = chain;
            }
        }
        return deepest;
    }

    private static List<Map<String, DynamicObject>> expand(DynamicObject object, List<String> chain, int level,
            Map<String, DynamicObject> bound) {
        if (level == chain.size()) {
            return Collections.singletonList(new HashMap<>(bound));
        }
        String path = chain.get(level);
        DynamicObject owner = level == 0 ? object : bound.get(chain.get(level - 1));
        String name = level == 0 ? path : path.substring(chain.get(level - 1).length() + 1);
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        Object value = owner == null ? null : owner.get(name);
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                bound.put(path, row);
                result.addAll(expand(object, chain, level + 1, bound));
                bound.remove(path);
            }
        }
        return result;
    }

    private static void sort(List<DynamicObject> objects, String orderBy) {
        List<Object[]> pairs = new ArrayList<>();
        for (DynamicObject object : objects) {
            pairs.add(new Object[]{object, null});
        }
        sortRows(pairs, orderBy);
        objects.clear();
        for (Object[] pair : pairs) {
            objects.add((DynamicObject) pair[0]);
        }
    }

    @SuppressWarnings("unchecked")
    private static void sortRows(List<Object[]> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Object[]> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<Object[]> one = (a, b) -> QFilter.compareValues(
                    first(QFilter.values((DynamicObject) a[0], words[0], "", (Map<String, DynamicObject>) a[1])),
                    first(QFilter.values((DynamicObject) b[0], words[0], "", (Map<String, DynamicObject>) b[1])));
            one = desc ? one.reversed() : one;
            order = order == null ? one : order.thenComparing(one);
        }
        rows.sort(order);
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    private DynamicObject toStored(DynamicObject object) {
        DynamicObject stored = new DynamicObject(object.getDataEntityType());
        Map<String, IDataEntityProperty> properties = object.getDataEntityType().getProperties();
        for (Map.Entry<String, Object> entry : object.getValues().entrySet()) {
            IDataEntityProperty property = properties.get(entry.getKey());
            if (property != null && property.isDbIgnore()) {
                continue;
            }
            stored.getValues().put(entry.getKey(), storedValue(entry.getValue()));
        }
        return stored;
    }

    private Object storedValue(Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
            for (DynamicObject row : rows) {
                if (row.getPkValue() == null || "0".equals(row.getPkValue().toString())) {
                    row.set("id", ID.genLongId());
                }
                copy.add(toStored(row));
            }
            return copy;
        }
        if (value instanceof DynamicObject) {
            DynamicObject reference = (DynamicObject) value;
            String entity = reference.getDataEntityType().getName();
            if (reference.getPkValue() != null && !entity.isEmpty()) {
                return new Ref(entity, reference.getPkValue());
            }
            return toStored(reference);
        }
        return value;
    }

    private void copyValues(DynamicObject from, DynamicObject to, int depth) {
        for (Map.Entry<String, Object> entry : from.getValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Ref) {
                Ref ref = (Ref) value;
                value = depth < MAX_DEPTH ? load(ref.entity, ref.pk, depth + 1) : null;
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(entry.getKey());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject rowCopy = new DynamicObject(rows.getDynamicObjectType());
                    copyValues(row, rowCopy, depth);
                    rows.add(rowCopy);
                }
                continue;
            } else if (value instanceof DynamicObject) {
                DynamicObject embedded = new DynamicObject(((DynamicObject) value).getDataEntityType());
                copyValues((DynamicObject) value, embedded, depth);
                value = embedded;
            }
            to.getValues().put(entry.getKey(), value);
        }
    }

    /**
     * Seeds the store: {"entity": [{"id": 1, "ref": {"$ref": "entity", "id": 2}, "entry": [{...}], "date": {"$date": "yyyy-MM-dd HH:mm:ss"},
     * "count": {"$int": 2} (an integer field; plain numbers are Long)}]};
     * "$attachments": [{"form": ..., "pk": ..., "panel": ..., "name": ..., "url": ...}] uploads files to bills' panels.
     * "$context": {"user": ..., "org": ..., "partner": ...} sets the current user, org and business partner.
     */
    public void seedJson(String json) {
        JSONObject data = JSON.parseObject(json);
        for (String entity : data.keySet()) {
            if ("$attachments".equals(entity)) {
                for (Object row : data.getJSONArray(entity)) {
                    JSONObject file = (JSONObject) row;
                    AttachmentServiceHelper.upload((String) file.remove("form"), String.valueOf(file.remove("pk")),
                            (String) file.remove("panel"), Collections.singletonList(file));
                }
                continue;
            }
            if ("$context".equals(entity)) {
                JSONObject context = data.getJSONObject(entity);
                RequestContext.get().setCurrUserId(context.getLongValue("user"));
                RequestContext.get().setOrgId(context.getLongValue("org"));
                RequestContext.get().setBizPartnerId(context.getLong("partner"));
                continue;
            }
            for (Object row : data.getJSONArray(entity)) {
                DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                fill(object, (JSONObject) row);
                save(entity, object);
            }
        }
    }

    private static void fill(DynamicObject object, JSONObject row) {
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof JSONArray) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(entry.getKey());
                for (Object item : (JSONArray) value) {
                    fill(rows.addNew(), (JSONObject) item);
                }
                continue;
            }
            object.set(entry.getKey(), jsonValue(value));
        }
    }

    private static Object jsonValue(Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if (object.containsKey("$date")) {
                try {
                    // read back as the database gives it: a timestamp (its text "yyyy-MM-dd HH:mm:ss.0")
                    return new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(object.getString("$date")).getTime());
                } catch (ParseException e) {
                    throw new IllegalArgumentException(e);
                }
            }
            if (object.containsKey("$int")) {
                return object.getInteger("$int");
            }
            DynamicObject reference = new DynamicObject(new DynamicObjectType(object.containsKey("$ref") ? object.getString("$ref") : ""));
            for (Map.Entry<String, Object> entry : object.entrySet()) {
                if (!"$ref".equals(entry.getKey())) {
                    reference.set(entry.getKey(), jsonValue(entry.getValue()));
                }
            }
            return reference;
        }
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof Number && !(value instanceof Long)) {
            return new BigDecimal(value.toString());
        }
        return value;
    }

    private static final class Ref {

        private final String entity;
        private final Object pk;

        private Ref(String entity, Object pk) {
            this.entity = entity;
            this.pk = pk;
        }
    }
}
