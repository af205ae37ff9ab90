// Replacement of the outside shared library kd.tmc.fbp: settle dates of trades over work calendars.
// callSettleDelayDate and callSettleDelayDay are each other's inverse: the delay from a date to a day is
// the count of working days after the date up to that day.
package kd.tmc.fbp.common.helper.business;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.helper.WorkCalendarHelper;
import kd.tmc.fbp.common.util.DateUtils;

public class TradeBusinessHelper {

    /** The days of the year that the basis counts: 360, 365, or the year's actual days. */
    public static int getBasis_YearDay(int year, BasisEnum basis) {
        switch (basis) {
            case A360:
                return 360;
            case A365:
                return 365;
            default:
                return new java.util.GregorianCalendar().isLeapYear(year) ? 366 : 365;
        }
    }

    /** The day that lies the given number of working days after the date (before it when negative). */
    public static Date callSettleDelayDate(DynamicObjectCollection workCalendars, Date date, int delay) {
        Date day = DateUtils.truncateDate(date);
        int step = delay < 0 ? -1 : 1;
        for (int left = Math.abs(delay); left > 0; ) {
            day = WorkCalendarHelper.addDays(day, step);
            if (WorkCalendarHelper.isWorkDay(workCalendars, day)) {
                left--;
            }
        }
        return day;
    }

    /** The working days after {@code from} up to {@code to} (negative when {@code to} lies before). */
    public static int callSettleDelayDay(DynamicObjectCollection workCalendars, Date from, Date to) {
        Date start = DateUtils.truncateDate(from);
        Date end = DateUtils.truncateDate(to);
        int sign = end.before(start) ? -1 : 1;
        Date low = sign > 0 ? start : end;
        Date high = sign > 0 ? end : start;
        int count = 0;
        for (Date day = WorkCalendarHelper.addDays(low, 1); !day.after(high); day = WorkCalendarHelper.addDays(day, 1)) {
            if (WorkCalendarHelper.isWorkDay(workCalendars, day)) {
                count++;
            }
        }
        return sign * count;
    }

    /** A non-working day moved to the next working day (forward), the previous one (backward), or kept. */
    public static Date callAdjustSettleDate(DynamicObjectCollection workCalendars, Date date, AdjustMethodEnum method) {
        if (date == null || method == AdjustMethodEnum.no_adjust) {
            return date;
        }
        Date day = DateUtils.truncateDate(date);
        int step = method == AdjustMethodEnum.backward ? -1 : 1;
        while (!WorkCalendarHelper.isWorkDay(workCalendars, day)) {
            day = WorkCalendarHelper.addDays(day, step);
        }
        return day;
    }

    public static Date callDelayAdjustSettleDate(DynamicObjectCollection workCalendars, Date date, int delay, AdjustMethodEnum method) {
        return callAdjustSettleDate(workCalendars, callSettleDelayDate(workCalendars, date, delay), method);
    }

    /** Fills an empty market field with the first market (md_market) of the currency. */
    public static void initMarketValue(IDataModel model, IFormView view, String marketKey, String currencyKey) {
        DynamicObject currency = (DynamicObject) model.getValue(currencyKey);
        if (currency == null || model.getValue(marketKey) != null) {
            return;
        }
        DynamicObject market = BusinessDataServiceHelper.loadSingle("md_market", "id", new QFilter[]{new QFilter("currency", "=", currency.getPkValue())});
        if (market != null) {
            model.setValue(marketKey, market.getPkValue());
        }
    }

    /** Fills an empty work-calendar field with the calendars (bd_workcalendar) of the currency. */
    public static void initWorkCalendar(IDataModel model, IFormView view, String currencyKey, String calendarKey) {
        DynamicObject currency = (DynamicObject) model.getValue(currencyKey);
        if (currency == null || !((DynamicObjectCollection) model.getValue(calendarKey)).isEmpty()) {
            return;
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject calendar : BusinessDataServiceHelper.load("bd_workcalendar", "id", new QFilter[]{new QFilter("currency", "=", currency.getPkValue())})) {
            ids.add(calendar.getPkValue());
        }
        if (!ids.isEmpty()) {
            model.setValue(calendarKey, ids.toArray(new Object[0]));
        }
    }
}
