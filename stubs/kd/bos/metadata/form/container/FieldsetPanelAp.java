// Stand-in for the host platform: the design of a fieldset panel built at run time.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class FieldsetPanelAp extends ContainerAp {
}
