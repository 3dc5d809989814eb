// Stand-in of the kd.bos host platform, which can't be had here.
package kd.bos.dataentity.resource;

public class ResManager {
    /** No translations here: the text given is the text shown. */
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
