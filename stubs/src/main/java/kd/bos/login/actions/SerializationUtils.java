// Stand-in for the host platform's kd.bos.login.actions.SerializationUtils: not the platform itself, only the members this project calls.
package kd.bos.login.actions;


public class SerializationUtils {
    public static <T> T fromJsonString(String p0, Class<T> p1) {
        throw new UnsupportedOperationException("SerializationUtils.fromJsonString");
    }
    public static String toJsonString(Object p0) {
        throw new UnsupportedOperationException("SerializationUtils.toJsonString");
    }
}
