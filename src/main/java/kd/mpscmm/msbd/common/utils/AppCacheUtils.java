/*
 * Keeps a process-wide key-value cache in a static concurrent map shared by every caller.
 */
package kd.mpscmm.msbd.common.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// 应用级缓存
public class AppCacheUtils {
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    public static <T> T get(String key, Class<T> type) {
        // A missing key gives null; a stored value of another type throws ClassCastException.
        return type.cast(CACHE.get(key));
    }

    public static void put(String key, Object value) {
        // ConcurrentHashMap rejects null values, so putting null removes the key instead.
        if (value == null) {
            CACHE.remove(key);
        } else {
            CACHE.put(key, value);
        }
    }
}
