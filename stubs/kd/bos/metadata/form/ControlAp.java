// Stand-in for the host platform: the design of a control built at run time; its properties become the control's metadata map.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ControlAp {

    protected final Map<String, Object> properties = new LinkedHashMap<>();

    public String getKey() {
        return (String) properties.get("key");
    }

    public void setKey(String key) {
        properties.put("key", key);
    }

    public void setId(String id) {
        properties.put("id", id);
    }

    public void setName(LocaleString name) {
        properties.put("name", name.getLocaleValue());
    }

    public void setBackColor(String backColor) {
        properties.put("backColor", backColor);
    }

    public void setWidth(LocaleString width) {
        properties.put("width", width.getLocaleValue());
    }

    public void setStyle(Style style) {
        properties.put("style", style);
    }

    public void setCollapsible(boolean collapsible) {
        properties.put("collapsible", collapsible);
    }

    /** The metadata map the client gets. */
    public Map<String, Object> createControl() {
        return new LinkedHashMap<>(properties);
    }

    /** The control the view gets; subclasses give their own kind. */
    public Control buildRuntimeControl() {
        Control control = newControl();
        control.setKey(getKey());
        return control;
    }

    protected Control newControl() {
        return new Control();
    }
}
