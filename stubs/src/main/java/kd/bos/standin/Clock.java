// Stand-in of the host platform: the host's clock; a run may fix today's date.
package kd.bos.standin;

import java.util.Calendar;
import java.util.Date;

public final class Clock {

    private static Date fixed;

    private Clock() {
    }

    public static void fix(Date today) {
        fixed = today;
    }

    /** Now: the fixed day at the current time of day, or the real now. */
    public static Date now() {
        if (fixed == null) {
            return new Date();
        }
        Calendar day = Calendar.getInstance();
        day.setTime(fixed);
        Calendar time = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        day.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        day.set(Calendar.SECOND, time.get(Calendar.SECOND));
        return day.getTime();
    }

    /** Today at 00:00. */
    public static Date today() {
        Calendar c = Calendar.getInstance();
        c.setTime(now());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
