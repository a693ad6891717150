// Stand-in for the host platform's kd.bos.dataentity.serialization.SerializationUtils: not the platform itself, only the members this project calls.
package kd.bos.dataentity.serialization;


public class SerializationUtils {
    public static <T> T fromJsonString(String p0, Class<T> p1) {
        throw new UnsupportedOperationException("SerializationUtils.fromJsonString");
    }
    public static String toJsonString(Object p0) {
        throw new UnsupportedOperationException("SerializationUtils.toJsonString");
    }
}
