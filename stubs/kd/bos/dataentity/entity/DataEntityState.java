// Stand-in for the host platform: change state of a data entity.
package kd.bos.dataentity.entity;

public class DataEntityState {

    private boolean pushChanged;

    public void setPushChanged(boolean pushChanged) {
        this.pushChanged = pushChanged;
    }
}
