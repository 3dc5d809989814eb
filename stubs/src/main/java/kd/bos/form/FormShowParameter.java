// Stand-in of the kd.bos host platform, which can't be had here.
package kd.bos.form;

public class FormShowParameter {
    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
