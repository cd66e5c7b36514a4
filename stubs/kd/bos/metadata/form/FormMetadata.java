// Stand-in for the host platform: a form's layout, read from src/main/resources/forms/<formId>.json.
package kd.bos.metadata.form;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Layout members, all optional: "entity" (the data entity, default the form id), "plugins" (class
 * names in order), "controls" (key: type, for the keys plug-ins look up by type), "entries" (entry:
 * {"parent": entry, "fields": [...], "newRows": rows a new bill's entry starts with}), "fields" (the entity's fields as metadata lists them),
 * "formulas" (field: "a op b"), "basedata" (field: entity), "mustInputOperations" (operations checking must-input fields),
 * "operations" (operation: class of its own step), "billStatus" (operation: the billstatus it writes in place of the default); lists:
 * "columns" (the selected fields of the rows, with "id"), "entryEntity" (the entry a row stands for),
 * "filterColumns" ({"common": [...], "scheme": [...]}: the filter panel's columns, a form's too), "f7" (filter field: entity its selection lists).
 */
public class FormMetadata {

    private final String formId;
    private final JSONObject layout;

    private FormMetadata(String formId, JSONObject layout) {
        this.formId = formId;
        this.layout = layout;
    }

    /** The layout of the form; a form without a layout file has only its own name as entity. */
    public static FormMetadata load(String formId) {
        try (InputStream in = FormMetadata.class.getResourceAsStream("/forms/" + formId + ".json")) {
            if (in == null) {
                return new FormMetadata(formId, new JSONObject());
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            return new FormMetadata(formId, JSON.parseObject(reader.lines().collect(Collectors.joining("\n"))));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getEntityId() {
        return layout.containsKey("entity") ? layout.getString("entity") : formId;
    }

    public List<String> getPlugins() {
        return list(layout, "plugins");
    }

    /** The control type a key has in the layout, or null. */
    public String getControlType(String key) {
        return member("controls", key);
    }

    /** Whether the layout names this key: a control, field, entry, entry field, base data field or computed field. */
    public boolean names(String key) {
        return getControlType(key) != null || getFields().contains(key) || getEntries().contains(key) || getEntryOf(key) != null
                || getBasedataEntity(key) != null || getFormulas().containsKey(key);
    }

    /** The keys of the controls of a type in the layout. */
    public List<String> getControlKeys(String type) {
        List<String> keys = new ArrayList<>();
        JSONObject controls = layout.getJSONObject("controls");
        for (Map.Entry<String, Object> control : controls == null ? new JSONObject().entrySet() : controls.entrySet()) {
            if (type.equals(control.getValue())) {
                keys.add(control.getKey());
            }
        }
        return keys;
    }

    /** The entry holding a field, or null for a header field. */
    public String getEntryOf(String field) {
        JSONObject entries = layout.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> entry : entries.entrySet()) {
                if (list((JSONObject) entry.getValue(), "fields").contains(field)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /** The values new data (entry null: the layout's "defaults") or a new row of an entry (the entry's "defaults") starts with. */
    public Map<String, Object> getDefaults(String entry) {
        JSONObject entries = layout.getJSONObject("entries");
        JSONObject owner = entry == null ? layout : entries == null ? null : entries.getJSONObject(entry);
        JSONObject defaults = owner == null ? null : owner.getJSONObject("defaults");
        return defaults == null ? new JSONObject() : defaults;
    }

    /** The rows a new bill's entries start with ("newRows"), by entry. */
    public Map<String, Integer> getNewEntryRows() {
        Map<String, Integer> rows = new LinkedHashMap<>();
        JSONObject entries = layout.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> entry : entries.entrySet()) {
                Integer count = ((JSONObject) entry.getValue()).getInteger("newRows");
                if (count != null) {
                    rows.put(entry.getKey(), count);
                }
            }
        }
        return rows;
    }

    public String getParentEntry(String entry) {
        JSONObject entries = layout.getJSONObject("entries");
        JSONObject declared = entries == null ? null : entries.getJSONObject(entry);
        return declared == null ? null : declared.getString("parent");
    }

    public List<String> getFields() {
        return list(layout, "fields");
    }

    public String getColumns() {
        return layout.containsKey("columns") ? layout.getString("columns") : "id";
    }

    public String getEntryEntity() {
        return layout.getString("entryEntity");
    }

    /** A list's filter panel columns of a kind ("common" or "scheme"). */
    public List<String> getFilterColumns(String kind) {
        JSONObject columns = layout.getJSONObject("filterColumns");
        return columns == null ? new ArrayList<>() : list(columns, kind);
    }

    /** The entity a filter field's selection list (F7) shows, or null. */
    public String getF7Entity(String fieldName) {
        return member("f7", fieldName);
    }

    /** The entity whose records are the choices of a common filter field ("filterCombos": field: entity), or null. */
    public String getFilterComboEntity(String fieldName) {
        return member("filterCombos", fieldName);
    }

    /** The layout's "formulas" (field: "a op b", op + - *, over fields of the same row), by the field each computes. */
    public Map<String, Object> getFormulas() {
        JSONObject formulas = layout.getJSONObject("formulas");
        return formulas == null ? new JSONObject() : formulas;
    }

    /** The entity of a base data field as the layout's "basedata" names it (field: entity), or null. */
    public String getBasedataEntity(String field) {
        return member("basedata", field);
    }

    /** The operations that check the fields a plug-in set must-input ("mustInputOperations"). */
    public List<String> getMustInputOperations() {
        return list(layout, "mustInputOperations");
    }

    /** The class of an operation's own step as the layout's "operations" names it, or null. */
    public String getOperationPlugin(String operateKey) {
        return member("operations", operateKey);
    }

    /** The billstatus an operation writes as the layout's "billStatus" names it, or null. */
    public String getBillStatus(String operateKey) {
        return member("billStatus", operateKey);
    }

    /** The entries the layout declares. */
    public List<String> getEntries() {
        JSONObject entries = layout.getJSONObject("entries");
        return entries == null ? new ArrayList<>() : new ArrayList<>(entries.keySet());
    }

    /** The text under a key of one of the layout's objects, or null. */
    private String member(String name, String key) {
        JSONObject object = layout.getJSONObject(name);
        return object == null ? null : object.getString(key);
    }

    private static List<String> list(JSONObject object, String name) {
        List<String> values = new ArrayList<>();
        if (object.containsKey(name)) {
            values.addAll(object.getJSONArray(name).toJavaList(String.class));
        }
        return values;
    }
}
