// Stand-in for the host platform's kd.bos.cache.ThreadCache: not the platform itself, only the members this project calls.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

/** Values kept for the current thread (the current request). */
public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key) {
        return VALUES.get().get(key);
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    public static void remove(String key) {
        VALUES.get().remove(key);
    }
}
