// Stand-in for the host platform: a plug-in may supply the new data entity of a form.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class BizDataEventArgs {

    private DynamicObject dataEntity;

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }
}
