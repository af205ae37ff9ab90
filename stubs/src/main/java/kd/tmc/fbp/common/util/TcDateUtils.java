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
     * The term from one day to another as years, months and days ("1y2m3d", "6m", "0d"): the whole
     * months that fit, then the days left; a span backwards is "-nd".
     */
    public static String getDiffYMD(Date from, Date to) {
        Date a = DateUtils.truncateDate(from);
        Date b = DateUtils.truncateDate(to);
        if (b.before(a)) {
            return "-" + getDiffDays(b, a) + "d";
        }
        int months = 0;
        while (!getNextMonth(a, months + 1).after(b)) {
            months++;
        }
        int days = getDiffDays(getNextMonth(a, months), b);
        String term = (months / 12 > 0 ? months / 12 + "y" : "") + (months % 12 > 0 ? months % 12 + "m" : "") + (days > 0 ? days + "d" : "");
        return term.isEmpty() ? "0d" : term;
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

    public static String formatString(Date date, String pattern) {
        return DateUtils.formatString(date, pattern);
    }

    /** The day so many years after (or before) the given one. */
    public static Date getNextYear(Date date, int years) {
        return getNextMonth(date, years * 12);
    }

    /** The day so many days before the given one. */
    public static Date getLastDay(Date date, int days) {
        return getNextDay(date, -days);
    }

    public static Date getNextMonth(Date date, int months) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.add(Calendar.MONTH, months);
        return day.getTime();
    }

    /** The whole months from one day to another. */
    public static int getDiffMonth(Date from, Date to) {
        Calendar a = Calendar.getInstance();
        a.setTime(DateUtils.truncateDate(from));
        Calendar b = Calendar.getInstance();
        b.setTime(DateUtils.truncateDate(to));
        int months = (b.get(Calendar.YEAR) - a.get(Calendar.YEAR)) * 12 + b.get(Calendar.MONTH) - a.get(Calendar.MONTH);
        return b.get(Calendar.DAY_OF_MONTH) < a.get(Calendar.DAY_OF_MONTH) ? months - 1 : months;
    }

    public static boolean isSameDay(Date a, Date b) {
        return a != null && b != null && DateUtils.truncateDate(a).equals(DateUtils.truncateDate(b));
    }

    /** The start of the date's day (00:00:00), or its end (23:59:59). */
    public static Date getDataFormat(Date date, boolean dayOnly) {
        return dayOnly ? DateUtils.truncateDate(date) : addSecond(getNextDay(DateUtils.truncateDate(date), 1), -1);
    }

    public static Date addSecond(Date date, int seconds) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.add(Calendar.SECOND, seconds);
        return day.getTime();
    }
}
