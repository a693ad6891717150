// Stand-in for the host platform's kd.bos.servicehelper.TimeServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The server's clock. Setting: system property {@code kd.now} ({@code yyyy-MM-dd} or {@code yyyy-MM-dd HH:mm:ss})
 * fixes the time for reproducible runs; default: the system clock.
 */
public class TimeServiceHelper {
    public static Date now() {
        String fixed = System.getProperty("kd.now");
        if (fixed == null || fixed.trim().isEmpty()) {
            return new Date();
        }
        String v = fixed.trim();
        try {
            return new SimpleDateFormat(v.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(v);
        } catch (ParseException e) {
            throw new IllegalArgumentException("kd.now: " + v, e);
        }
    }
}
