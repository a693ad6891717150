// Stand-in for the host platform's kd.bos.util.ExceptionUtils: not the platform itself, only the members this project calls.
package kd.bos.util;


public class ExceptionUtils {
    public static String getExceptionStackTraceMessage(Throwable p0) {
        throw new UnsupportedOperationException("ExceptionUtils.getExceptionStackTraceMessage");
    }
}
