// Stand-in for the host platform's kd.bos.cache.ThreadCache: not the platform itself, only the members this project calls.
package kd.bos.cache;


public class ThreadCache {
    public static Object get(String p0) {
        throw new UnsupportedOperationException("ThreadCache.get");
    }
    public static void put(String p0, Object p1) {
        throw new UnsupportedOperationException("ThreadCache.put");
    }
    public static void remove(String p0) {
        throw new UnsupportedOperationException("ThreadCache.remove");
    }
}
