// Stand-in for the host platform: the bills an operation's own step works on before they are stored.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeOperationArgs {

    private final DynamicObject[] dataEntities;

    public BeforeOperationArgs(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
