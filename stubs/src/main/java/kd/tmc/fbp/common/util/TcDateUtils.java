// Replacement of the outside shared library kd.tmc.fbp: date helpers of the treasury apps.
package kd.tmc.fbp.common.util;

import java.util.Calendar;
import java.util.Date;

public class TcDateUtils {

    public static Date getCurrentDate() {
        return DateUtils.getCurrentDate();
    }

    public static Date truncateDate(Date date) {
        return DateUtils.truncateDate(date);
    }

    /**
     * The term from one day to another: whole years as "ny", whole months as "nm", else days as "nd"
     * ("0d" for the same day).
     */
    public static String getDiffYMD(Date from, Date to) {
        Calendar a = Calendar.getInstance();
        a.setTime(DateUtils.truncateDate(from));
        Calendar b = Calendar.getInstance();
        b.setTime(DateUtils.truncateDate(to));
        int months = (b.get(Calendar.YEAR) - a.get(Calendar.YEAR)) * 12 + b.get(Calendar.MONTH) - a.get(Calendar.MONTH);
        if (months > 0 && a.get(Calendar.DAY_OF_MONTH) == b.get(Calendar.DAY_OF_MONTH)) {
            return months % 12 == 0 ? months / 12 + "y" : months + "m";
        }
        long days = Math.round((b.getTimeInMillis() - a.getTimeInMillis()) / 86400000.0);
        return days + "d";
    }

    /** The day so many days after (or before) the given one. */
    public static Date getNextDay(Date date, int days) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.add(Calendar.DAY_OF_MONTH, days);
        return day.getTime();
    }

    /** Whole days from one day to another (negative when the second is earlier). */
    public static int getDiffDays(Date from, Date to) {
        return (int) Math.round((DateUtils.truncateDate(to).getTime() - DateUtils.truncateDate(from).getTime()) / 86400000.0);
    }

    public static Date stringToDate(String text, String pattern) {
        return DateUtils.stringToDate(text, pattern);
    }
}
