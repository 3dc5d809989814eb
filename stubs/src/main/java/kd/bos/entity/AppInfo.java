// Stand-in of the kd.bos host platform, which can't be had here.
package kd.bos.entity;

public class AppInfo {
    private final String cloudNum;

    public AppInfo(String cloudNum) {
        this.cloudNum = cloudNum;
    }

    public String getCloudNum() {
        return cloudNum;
    }
}
