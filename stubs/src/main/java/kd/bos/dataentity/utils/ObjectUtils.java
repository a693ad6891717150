// Stand-in for the host platform's kd.bos.dataentity.utils.ObjectUtils: not the platform itself, only the members this project calls.
package kd.bos.dataentity.utils;


public class ObjectUtils {
    public static boolean isEmpty(Object p0) {
        throw new UnsupportedOperationException("ObjectUtils.isEmpty");
    }
}
