// Stand-in for the host platform's kd.bos.util.JSONUtils: not the platform itself, only the members this project calls.
package kd.bos.util;


public class JSONUtils {
    public static <T> T cast(String p0, Class<T> p1) {
        throw new UnsupportedOperationException("JSONUtils.cast");
    }
    public static String toString(Object p0) {
        throw new UnsupportedOperationException("JSONUtils.toString");
    }
}
