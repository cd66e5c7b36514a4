// Stand-in for the host platform: an operation's own server-side step, named for the operation in the form's layout.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeforeOperationArgs;

public abstract class AbstractOperationServicePlugIn {

    /** Runs on the bills of the operation before they are stored. */
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }
}
