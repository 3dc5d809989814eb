// Stand-in of the kd.bos host platform, which can't be had here.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

/** App id to app info, filled from the form metadata the host loads. */
public class AppMetadataCache {
    static final Map<String, AppInfo> APPS = new HashMap<>();

    public static AppInfo getAppInfo(String appId) {
        return APPS.get(appId);
    }
}
