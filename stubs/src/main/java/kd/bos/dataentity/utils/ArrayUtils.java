// Stand-in for the host platform's kd.bos.dataentity.utils.ArrayUtils: not the platform itself, only the members this project calls.
package kd.bos.dataentity.utils;


public class ArrayUtils {
    public static Object[] addAll(Object[] p0, Object... p1) {
        throw new UnsupportedOperationException("ArrayUtils.addAll");
    }
}
