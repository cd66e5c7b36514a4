// Stand-in for the host platform: a form's layout, read from src/main/resources/forms/<formId>.json.
package kd.bos.metadata.form;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Layout members, all optional: "entity" (the data entity, default the form id), "plugins" (class
 * names in order), "controls" (key: type, for the keys plug-ins look up by type), "entries" (entry:
 * {"parent": entry, "fields": [...]}), "fields" (the entity's fields as metadata lists them); lists:
 * "columns" (the selected fields of the rows, with "id"), "entryEntity" (the entry a row stands for).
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
            return new FormMetadata(formId, JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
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
        JSONObject controls = layout.getJSONObject("controls");
        return controls == null ? null : controls.getString(key);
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

    private static List<String> list(JSONObject object, String name) {
        List<String> values = new ArrayList<>();
        if (object.containsKey(name)) {
            values.addAll(object.getJSONArray(name).toJavaList(String.class));
        }
        return values;
    }
}
