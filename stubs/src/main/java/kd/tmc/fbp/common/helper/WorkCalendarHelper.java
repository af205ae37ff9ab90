// Replacement of the outside shared library kd.tmc.fbp: working days. A work calendar (bd_workcalendar)
// names its weekend days (1 = Monday ... 7 = Sunday; Saturday and Sunday when empty) and its holidays
// (entry "holidays", field "date"). A day is a working day in every calendar given; with none, Monday
// to Friday are.
package kd.tmc.fbp.common.helper;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.TcDateUtils;

public class WorkCalendarHelper {

    public static boolean isWorkDay(DynamicObjectCollection workCalendars, Date date) {
        Date day = DateUtils.truncateDate(date);
        if (workCalendars == null || workCalendars.isEmpty()) {
            return !isWeekend(day, "6,7");
        }
        for (DynamicObject item : workCalendars) {
            DynamicObject calendar = item.getDynamicObject("fbasedataid");
            if (calendar == null) {
                continue;
            }
            String weekend = calendar.getString("weekend");
            if (isWeekend(day, weekend == null || weekend.isEmpty() ? "6,7" : weekend)) {
                return false;
            }
            for (DynamicObject holiday : calendar.getDynamicObjectCollection("holidays")) {
                if (day.equals(DateUtils.truncateDate(holiday.getDate("date")))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isWeekend(Date day, String weekend) {
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        int isoDay = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        for (String part : weekend.split(",")) {
            if (part.trim().equals(String.valueOf(isoDay))) {
                return true;
            }
        }
        return false;
    }

    /** The first working day after the date. */
    public static Date getNextWorkDate(DynamicObjectCollection workCalendars, Date date) {
        Date day = DateUtils.truncateDate(date);
        do {
            day = TcDateUtils.getNextDay(day, 1);
        } while (!isWorkDay(workCalendars, day));
        return day;
    }

    /** The n-th working day after the date. */
    public static Date getNextWorkDate(DynamicObjectCollection workCalendars, Date date, int n) {
        Date day = DateUtils.truncateDate(date);
        for (int i = 0; i < n; i++) {
            day = getNextWorkDate(workCalendars, day);
        }
        return day;
    }
}
