// Stand-in for the host platform: the design of a container built at run time, with its items.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

public class ContainerAp extends ControlAp {

    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        List<Map<String, Object>> itemControls = new ArrayList<>();
        for (ControlAp item : items) {
            itemControls.add(item.createControl());
        }
        control.put("items", itemControls);
        return control;
    }

    @Override
    public Control buildRuntimeControl() {
        Container container = (Container) super.buildRuntimeControl();
        for (ControlAp item : items) {
            container.getItems().add(item.buildRuntimeControl());
        }
        return container;
    }

    @Override
    protected Control newControl() {
        return new Container();
    }
}
