// Stand-in for the host platform's kd.bos.dataentity.utils.StringUtils: not the platform itself, only the members this project calls.
package kd.bos.dataentity.utils;


public class StringUtils {
    public static boolean isBlank(String p0) {
        throw new UnsupportedOperationException("StringUtils.isBlank");
    }
    public static boolean isEmpty(String p0) {
        throw new UnsupportedOperationException("StringUtils.isEmpty");
    }
    public static boolean isNotEmpty(String p0) {
        throw new UnsupportedOperationException("StringUtils.isNotEmpty");
    }
    public static String join(Object[] p0, char p1) {
        throw new UnsupportedOperationException("StringUtils.join");
    }
}
