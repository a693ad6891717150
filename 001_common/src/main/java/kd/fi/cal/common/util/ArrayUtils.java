package kd.fi.cal.common.util;

import java.util.Arrays;

/**
 * Array helpers.
 */
public class ArrayUtils {

    private ArrayUtils() {
    }

    /** The first array followed by the others, as a new array of the first one's type. */
    @SafeVarargs
    public static <T> T[] concatAll(T[] first, T[]... rest) {
        // A null first array, or a null array among rest, throws NullPointerException.
        int length = first.length;
        for (T[] array : rest) {
            length += array.length;
        }
        // copyOf keeps first's runtime type, so an element of rest that is not of that type throws
        // ArrayStoreException.
        T[] result = Arrays.copyOf(first, length);
        int offset = first.length;
        for (T[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }
}
