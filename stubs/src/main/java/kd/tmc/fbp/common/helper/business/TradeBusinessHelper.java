// Replacement of the outside shared library kd.tmc.fbp: settle dates of trades over work calendars.
// callSettleDelayDate and callSettleDelayDay are each other's inverse: the delay from a date to a day is
// the count of working days after the date up to that day. Also the accrual fractions of day-count bases.
package kd.tmc.fbp.common.helper.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.bean.tc.FreqPeriodListBean;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.PayFrequeEnum;
import kd.tmc.fbp.common.helper.WorkCalendarHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.TcDateUtils;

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

    /**
     * The accrual fraction of a year from start to end on the basis (10 decimals): days over 360 or 365;
     * actual/actual splits the days by calendar year, each part over its year's days; ICMA takes each
     * part that falls in a period of the leg over the period's days times the periods of a year, and
     * without periods or frequency counts as actual/actual.
     */
    public static BigDecimal getBaseBasis(Date start, Date end, BasisEnum basis, DynamicObject[] workCalendars, Object param,
                                          PayFrequeEnum frequency, FreqPeriodListBean periodList) {
        int days = TcDateUtils.getDiffDays(start, end);
        switch (basis) {
            case A360:
                return new BigDecimal(days).divide(new BigDecimal(360), 10, RoundingMode.HALF_UP);
            case A365:
                return new BigDecimal(days).divide(new BigDecimal(365), 10, RoundingMode.HALF_UP);
            case ICMA_Actual_actual:
                if (frequency != null && periodList != null && !periodList.getPeriods().isEmpty()) {
                    return icma(start, end, frequency, periodList);
                }
                return actualActual(start, end);
            default:
                return actualActual(start, end);
        }
    }

    private static BigDecimal actualActual(Date start, Date end) {
        BigDecimal fraction = BigDecimal.ZERO;
        Calendar day = Calendar.getInstance();
        day.setTime(DateUtils.truncateDate(start));
        Date last = DateUtils.truncateDate(end);
        while (day.getTime().before(last)) {
            int year = day.get(Calendar.YEAR);
            Calendar next = new GregorianCalendar(year + 1, Calendar.JANUARY, 1);
            Date partEnd = next.getTime().before(last) ? next.getTime() : last;
            int yearDays = new GregorianCalendar().isLeapYear(year) ? 366 : 365;
            fraction = fraction.add(new BigDecimal(TcDateUtils.getDiffDays(day.getTime(), partEnd))
                    .divide(new BigDecimal(yearDays), 10, RoundingMode.HALF_UP));
            day.setTime(partEnd);
        }
        return fraction;
    }

    private static BigDecimal icma(Date start, Date end, PayFrequeEnum frequency, FreqPeriodListBean periodList) {
        int perYear;
        switch (frequency) {
            case D:
                perYear = 365;
                break;
            case W:
                perYear = 52;
                break;
            case M:
                perYear = 12;
                break;
            case Q:
                perYear = 4;
                break;
            case H:
                perYear = 2;
                break;
            default:
                perYear = 1;
                break;
        }
        BigDecimal fraction = BigDecimal.ZERO;
        for (Date[] period : periodList.getPeriods()) {
            Date from = start.after(period[0]) ? start : period[0];
            Date to = end.before(period[1]) ? end : period[1];
            int periodDays = TcDateUtils.getDiffDays(period[0], period[1]);
            if (to.after(from) && periodDays > 0) {
                fraction = fraction.add(new BigDecimal(TcDateUtils.getDiffDays(from, to))
                        .divide(new BigDecimal(periodDays * perYear), 10, RoundingMode.HALF_UP));
            }
        }
        return fraction;
    }

    /** The day that lies the given number of working days after the date (before it when negative). */
    public static Date callSettleDelayDate(DynamicObjectCollection workCalendars, Date date, int delay) {
        Date day = DateUtils.truncateDate(date);
        int step = delay < 0 ? -1 : 1;
        for (int left = Math.abs(delay); left > 0; ) {
            day = TcDateUtils.getNextDay(day, step);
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
        for (Date day = TcDateUtils.getNextDay(low, 1); !day.after(high); day = TcDateUtils.getNextDay(day, 1)) {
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
            day = TcDateUtils.getNextDay(day, step);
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
