// Stand-in for the host platform: a schema-less data entity (values by name, pk under "id").
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.Store;

public class DynamicObject extends DataEntityBase {

    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private DynamicObject parent;

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public void setDataEntityType(DynamicObjectType type) {
        this.type = type;
    }

    /** The bill (or row) whose entry holds this row; null for a bill. */
    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** The names holding a value, as stored. */
    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    /** A direct name first; "x_id" gives the pk of reference x; else a path "a.b" through references and the first entry row. */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        Object reference = name.endsWith("_id") ? values.get(name.substring(0, name.length() - 3)) : null;
        if (reference instanceof DynamicObject) {
            return ((DynamicObject) reference).getPkValue();
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                head = rows.isEmpty() ? null : rows.get(0);
            }
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        return null;
    }

    /** An enum is kept as its name; a text set under a multi-language name, as an OrmLocaleValue. */
    public void set(String name, Object value) {
        if (value instanceof Enum) {
            value = value.toString();
        }
        if (value instanceof String && Store.get().isMultiLanguage(name)) {
            value = new OrmLocaleValue((String) value);
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return value.toString();
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return new LocaleString(value == null ? null : value.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** An entry, made on first access. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), this);
        values.put(name, rows);
        return rows;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
