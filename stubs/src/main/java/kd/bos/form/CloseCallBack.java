// Stand-in of the host platform: which plug-in hears that a shown form closed, and under which action id.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack implements java.io.Serializable {

    private final String className;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this(plugin.getClass().getName(), actionId);
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }

    @Override
    public String toString() {
        return className.substring(className.lastIndexOf('.') + 1) + ":" + actionId;
    }
}
