package kd.tmc.tm.common.helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.bean.tc.FreqPeriodListBean;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.PayFrequeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.util.TermUtils;
import kd.tmc.tm.common.enums.CashFlowTypeEnum;
import kd.tmc.tm.common.enums.ConfigPayTypeEnum;
import kd.tmc.tm.common.enums.RateSwapsPayTypeEnum;
import kd.tmc.tm.common.enums.RateTypeEnum;

/**
 * Rate swap helpers: the first rate-fixing date of a leg, terms that divide into pay periods, and the cash flows
 * due next.
 */
public class RateSwapHelper {

    private static final Pattern TERM_PART = Pattern.compile("(\\d+)([dDwWmMyY])");

    /**
     * Writes the first fixing date of the pay leg (firstfixeddate) or the receive leg
     * (recfirstfixeddate). Only a floating leg fixes a rate: it fixes the reset offset in working days
     * (on the leg's calendar) before the start of its first period when reset in advance (forward),
     * else before the end of that period (the first pay date of a front stub, or the value date plus
     * one pay frequency). A fixed leg, a delayed reset, or a leg without a value date (or without the
     * end of its first period) has none.
     *
     * @param withEvent  whether the change fires the form's change events
     * @param updateView whether the field is redrawn
     */
    public static void calFirstComfirmDate(IDataModel model, IFormView view, boolean isPay, boolean withEvent, boolean updateView) {
        String leg = isPay ? "" : "rec";
        Date valueDate = (Date) model.getValue(leg + "valuedate");
        Date fixedDate = null;
        if (RateTypeEnum.rate_float.getValue().equals(model.getValue(leg + "ratetype")) && valueDate != null
                && !"delay".equals(model.getValue(leg + "rateresettype"))) {
            Date periodDate = valueDate;
            if (!ConfigPayTypeEnum.forward.getValue().equals(model.getValue(leg + "rateresettype"))) {
                Date firstPayDate = (Date) model.getValue(leg + "firstpaycopdate");
                periodDate = firstPayDate != null ? firstPayDate : TermUtils.getDateByTerm((String) model.getValue(leg + "payfrequency"), valueDate);
            }
            Object offset = model.getValue(leg + "rateresetoffset");
            DynamicObjectCollection calendars = (DynamicObjectCollection) model.getValue(isPay ? "payworkcalendar" : "recworkcalendar");
            fixedDate = periodDate == null ? null
                    : TradeBusinessHelper.callSettleDelayDate(calendars, periodDate, -(offset == null ? 0 : (Integer) offset));
        }
        String key = leg + "firstfixeddate";
        if (withEvent) {
            model.setValue(key, fixedDate);
        } else {
            TmcViewInputHelper.setValWithoutDataChanged(model, key, fixedDate);
        }
        if (updateView) {
            view.updateView(key);
        }
    }

    /**
     * The same first fixing date for a leg whose cash flows were just rebuilt in a round of the form's
     * cash-flow plug-ins; the leg's date depends on the leg alone, so the round's prefix, cache and
     * plug-in names change nothing in it.
     */
    public static void calFirstComfirmDate(IDataModel model, IFormView view, boolean isPay, boolean withEvent, boolean updateView,
                                           String prefixName, IPageCache cache, List<String> allPlugins, String caller) {
        calFirstComfirmDate(model, view, isPay, withEvent, updateView);
    }

    /**
     * The interest periods of the pay leg (isPay) or the receive leg (rec-prefixed fields) of a rate
     * swap, from its value date to the swap's end date, or null without both dates. A leg paid in
     * stages steps by its pay frequency: a front stub ends its first period on the first pay date and
     * steps on from there, an end stub steps from the value date up to the penultimate pay date;
     * without a stub the periods step back from the end date, so that a term which is no whole number
     * of periods leaves a short first period (the front stub the form warns of). A leg paid once has
     * one period. Every start and end is moved to a working day of the leg's calendar by its date
     * adjustment method.
     */
    public static FreqPeriodListBean createFreqPeriodList(DynamicObject tradebill, boolean isPay) {
        String leg = isPay ? "" : "rec";
        Date start = tradebill.getDate(leg + "valuedate");
        Date end = tradebill.getDate("enddate");
        if (start == null || end == null || !end.after(start)) {
            return null;
        }
        List<Date> days = new ArrayList<>();
        int[] freq = monthsAndDays(tradebill.getString(leg + "payfrequency"));
        boolean staged = RateSwapsPayTypeEnum.pay_stages.getValue().equals(tradebill.getString(leg + "paytype"))
                && (freq[0] > 0 || freq[1] > 0);
        Date firstPay = tradebill.getDate(leg + "firstpaycopdate");
        Date penultimatePay = tradebill.getDate(leg + "penupaycopdate");
        boolean stub = tradebill.getBoolean(leg + "stub");
        boolean front = "front".equals(tradebill.getString(leg + "stubtype"));
        days.add(start);
        if (!staged) {
            days.add(end);
        } else if (stub && front && firstPay != null && firstPay.after(start) && firstPay.before(end)) {
            days.add(firstPay);
            stepForward(days, firstPay, end, freq);
        } else if (stub && !front && penultimatePay != null && penultimatePay.after(start) && penultimatePay.before(end)) {
            stepForward(days, start, penultimatePay, freq);
            days.add(end);
        } else {
            List<Date> back = new ArrayList<>();
            for (int n = 1; ; n++) {
                Date day = addTerm(end, freq, -n);
                if (!day.after(start)) {
                    break;
                }
                back.add(day);
            }
            Collections.reverse(back);
            days.addAll(back);
            days.add(end);
        }
        DynamicObjectCollection calendars = (DynamicObjectCollection) tradebill.get(isPay ? "payworkcalendar" : "recworkcalendar");
        AdjustMethodEnum method = AdjustMethodEnum.getEnumByValue(tradebill.getString(leg + "dateadjustmethod"));
        FreqPeriodListBean periods = new FreqPeriodListBean();
        periods.setFreqEnum(staged ? PayFrequeEnum.getEnumByTerm(tradebill.getString(leg + "payfrequency")) : null);
        for (int i = 0; i + 1 < days.size(); i++) {
            periods.addPeriod(TradeBusinessHelper.callAdjustSettleDate(calendars, days.get(i), method),
                    TradeBusinessHelper.callAdjustSettleDate(calendars, days.get(i + 1), method));
        }
        return periods;
    }

    /** Adds the days base + n x frequency that lie before the end, then the end itself. */
    private static void stepForward(List<Date> days, Date base, Date end, int[] freq) {
        for (int n = 1; ; n++) {
            Date day = addTerm(base, freq, n);
            if (!day.before(end)) {
                break;
            }
            days.add(day);
        }
        days.add(end);
    }

    /** The day n terms (months and days) after the base, or before it when n is negative. */
    private static Date addTerm(Date base, int[] term, int n) {
        Calendar day = Calendar.getInstance();
        day.setTime(base);
        day.add(Calendar.MONTH, term[0] * n);
        day.add(Calendar.DAY_OF_MONTH, term[1] * n);
        return day.getTime();
    }

    /**
     * The next interest cash flows of a rate swap to pay: per leg, the earliest fixed or floating rate cash
     * flow (tm_cashflow, with its reset rows) that no business bill of the swap has paid yet, under "buy"
     * for the pay leg and "sell" for the receive leg; a leg without one is left out.
     */
    public static Map<String, Object> getCashFlowToInterestPay(Long tradeId) {
        return nextCashFlows(tradeId, CashFlowTypeEnum.fixedrate.getValue(), CashFlowTypeEnum.floatrate.getValue());
    }

    /** The next capital cash flows of a rate swap to pay, per leg as getCashFlowToInterestPay gives them. */
    public static Map<String, Object> getCashFlowToCapitalPay(Long tradeId) {
        return nextCashFlows(tradeId, CashFlowTypeEnum.capital.getValue());
    }

    private static Map<String, Object> nextCashFlows(Long tradeId, String... types) {
        Set<Object> paid = new HashSet<>();
        for (DynamicObject bill : TmcDataServiceHelper.load("tm_businessbill", "id,cashflow_pay,cashflow_rec",
                new QFilter[]{new QFilter("tradebill", "=", tradeId)})) {
            paid.add(bill.getLong("cashflow_pay"));
            paid.add(bill.getLong("cashflow_rec"));
        }
        Map<String, Object> flows = new HashMap<>();
        for (DynamicObject cashFlow : TmcDataServiceHelper.load("tm_cashflow", "", new QFilter[]{new QFilter("billid", "=", tradeId),
                new QFilter("cftype", "in", types)}, "cfpaydate")) {
            String direction = cashFlow.getString("cfdirection");
            if (!flows.containsKey(direction) && !paid.contains(cashFlow.getPkValue())) {
                flows.put(direction, cashFlow);
            }
        }
        return flows;
    }

    /** Whether the term is a whole number of the frequency's periods ("1y" of "3m": yes; "1y3d": no). */
    public static boolean isIntMultiple(String term, String frequency) {
        int[] t = monthsAndDays(term);
        int[] f = monthsAndDays(frequency);
        if (f[0] > 0 && f[1] == 0) {
            return t[1] == 0 && t[0] % f[0] == 0;
        }
        if (f[0] == 0 && f[1] > 0) {
            return t[0] == 0 && t[1] % f[1] == 0;
        }
        return false;
    }

    private static int[] monthsAndDays(String term) {
        int[] parts = new int[2];
        Matcher part = TERM_PART.matcher(term == null ? "" : term);
        while (part.find()) {
            int count = Integer.parseInt(part.group(1));
            switch (Character.toLowerCase(part.group(2).charAt(0))) {
                case 'y':
                    parts[0] += 12 * count;
                    break;
                case 'm':
                    parts[0] += count;
                    break;
                case 'w':
                    parts[1] += 7 * count;
                    break;
                default:
                    parts[1] += count;
                    break;
            }
        }
        return parts;
    }
}
