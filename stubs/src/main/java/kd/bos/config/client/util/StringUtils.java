// Stand-in for the host platform's kd.bos.config.client.util.StringUtils: not the platform itself, only the members this project calls.
package kd.bos.config.client.util;


public class StringUtils {
    public static boolean isEmpty(String p0) {
        throw new UnsupportedOperationException("StringUtils.isEmpty");
    }
    public static boolean isNotEmpty(String p0) {
        throw new UnsupportedOperationException("StringUtils.isNotEmpty");
    }
}
