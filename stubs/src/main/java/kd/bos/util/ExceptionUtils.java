// Stand-in for the host platform's kd.bos.util.ExceptionUtils: not the platform itself, only the members this project calls.
package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {
    /** The throwable's full stack trace, causes included, as text. */
    public static String getExceptionStackTraceMessage(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
