// Stand-in of the kd.bos host platform, which can't be had here.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isNotBlank(Object value) {
        return value != null && !value.toString().trim().isEmpty();
    }
}
