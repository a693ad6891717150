// Stand-in for the host platform's kd.bos.config.client.util.StringUtils: not the platform itself, only the members this project calls.
package kd.bos.config.client.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
