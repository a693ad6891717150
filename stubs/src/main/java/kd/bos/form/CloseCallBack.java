// Stand-in for the host platform's kd.bos.form.CloseCallBack: not the platform itself, only the members this project calls.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/** The plug-in and action id that get closedCallBack when the opened form returns. */
public class CloseCallBack implements java.io.Serializable {
    private final IFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }
    public IFormPlugin getPlugin() {
        return plugin;
    }
    public String getActionId() {
        return actionId;
    }
}
