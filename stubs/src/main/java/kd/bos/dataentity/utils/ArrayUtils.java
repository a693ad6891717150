// Stand-in for the host platform's kd.bos.dataentity.utils.ArrayUtils: not the platform itself, only the members this project calls.
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;

public class ArrayUtils {
    /** A new array of the first array's component type holding both arrays' elements; a null array counts as empty. */
    public static Object[] addAll(Object[] a, Object... b) {
        if (a == null) {
            return b == null ? null : b.clone();
        }
        if (b == null) {
            return a.clone();
        }
        Object[] r = (Object[]) Array.newInstance(a.getClass().getComponentType(), a.length + b.length);
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
