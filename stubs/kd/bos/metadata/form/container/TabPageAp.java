// Stand-in for the host platform: the design of a tab page built at run time.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class TabPageAp extends ContainerAp {

    public void setHidden(boolean hidden) {
        properties.put("hidden", hidden);
    }
}
