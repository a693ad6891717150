package kd.fi.cal.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers.
 */
public class DateUtils {

    /**
     * Only static helpers; no instances.
     */
    private DateUtils() {
    }

    /** The current date and time of the system. */
    public static Date getCurrentSystemDate() {
        return new Date();
    }

    /** The day of the date at 00:00:00.000. */
    public static Date getDayStartTime(Date date) {
        return timeOfDay(date, 0, 0, 0, 0);
    }

    /** The day of the date at 23:59:59.999. */
    public static Date getDayEndTime(Date date) {
        return timeOfDay(date, 23, 59, 59, 999);
    }

    /** One calendar field of a date, e.g. Calendar.HOUR_OF_DAY. */
    public static int getIntByDate(Date date, int calendarField) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Read from a calendar in the JVM's default zone; MONTH is zero-based, so a March date
        // gives 2.
        return calendar.get(calendarField);
    }

    /** Whether two dates fall on the same day. */
    public static boolean isTheSameDay(Date date1, Date date2) {
        // Both dates are cut to day start in the default zone, so 23:59 of one day and 00:01 of
        // the next are different days.
        return getDayStartTime(date1).equals(getDayStartTime(date2));
    }

    /**
     * A null date fails in setTime with a NullPointerException; the fields are set in the default
     * time zone.
     */
    private static Date timeOfDay(Date date, int hour, int minute, int second, int millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, millis);
        return calendar.getTime();
    }
}
