// Stand-in for the host platform: which plug-in hears the answer to a confirm box, and under which id.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ConfirmCallBackListener {

    private final String callBackId;
    private final AbstractFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId, AbstractFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }
}
