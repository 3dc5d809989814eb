// Stand-in of the kd.bos host platform, which can't be had here.
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final String pluginName;

    /** plugin: the plug-in to call back, or its class name; an empty name calls every plug-in. */
    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.pluginName = plugin instanceof String ? (String) plugin : plugin.getClass().getName();
    }

    public String getCallBackId() {
        return callBackId;
    }

    public String getPluginName() {
        return pluginName;
    }
}
