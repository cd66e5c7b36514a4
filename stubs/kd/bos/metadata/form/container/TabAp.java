// Stand-in for the host platform: the design of a tab built at run time.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ContainerAp;

public class TabAp extends ContainerAp {

    @Override
    protected Control newControl() {
        return new Tab();
    }
}
