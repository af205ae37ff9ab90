/*
 * Turns one leg of a rate swap into grid rows. build asks the subclass through isPay which leg it
 * is, then reads every field with the prefix "" or "rec". It lays out an optional initial
 * exchange, then, for each period, a parent interest flow followed by its reset children, then an
 * optional final exchange, numbering the parents in the order they are added. Only after every
 * parent exists are their pay dates gathered and discounted in one call, so present values are set
 * last. fixedReset and floatResets supply the children whose rates and adjusted dates drive each
 * period's interest.
 */
package kd.tmc.tm.business.service.builder.rate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.tmc.fbp.common.bean.tc.FreqPeriodListBean;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.business.service.builder.ICashFlowBuilder;
import kd.tmc.tm.common.enums.CashFlowTypeEnum;
import kd.tmc.tm.common.enums.ConfigPayTypeEnum;
import kd.tmc.tm.common.enums.QuotaFrequency;
import kd.tmc.tm.common.enums.RateTypeEnum;
import kd.tmc.tm.common.enums.SwapTypeEnum;
import kd.tmc.tm.common.helper.CashFlowBuildHelper;
import kd.tmc.tm.common.helper.RateSwapCFCalHelper;
import kd.tmc.tm.common.helper.RateSwapHelper;

/**
 * The cash flows of one leg of a rate swap (the pay leg reads the plain fields and pays, the receive
 * leg reads the rec-prefixed ones and receives): one interest flow per period of
 * {@link RateSwapHelper#createFreqPeriodList}, paid at the period's end (at its start when the leg pays
 * in advance), with its resets as children; a currency swap adds the exchanges of principal held on
 * the form (initexamount and endexamount with their signs) at the first start and the last end.
 */
public abstract class AbstractRateSwapsCashFlowBuilder implements ICashFlowBuilder {

    /**
     * Chooses the field prefix, the direction and the sign of the interest; build, fixedReset and
     * floatResets each call it again, so a subclass must return the same value every time.
     */
    protected abstract boolean isPay();

    @Override
    public List<Map<String, Object>> build(IFormView view, ModelAgent model) {
        DynamicObject bill = model.getDataEntity();
        boolean isPay = isPay();
        String leg = isPay ? "" : "rec";
        String direction = isPay ? TradeDirectionEnum.buy.getValue() : TradeDirectionEnum.sell.getValue();
        DynamicObject currency = bill.getDynamicObject(leg + "currency");
        BigDecimal notional = bill.getBigDecimal(leg + "amount");
        // Only interest is signed: an interest of 1,250 is stored as -1,250 on the pay leg and
        // +1,250 on the receive leg, while principal exchanges keep the sign the form gives them.
        BigDecimal sign = isPay ? BigDecimal.ONE.negate() : BigDecimal.ONE;
        Date referDate = CashFlowBuildHelper.referDate(model);
        List<Map<String, Object>> rows = new ArrayList<>();
        FreqPeriodListBean periodList = RateSwapHelper.createFreqPeriodList(bill, isPay);
        // With no period list the leg has no flows, and the empty list returns before any
        // discounting.
        if (periodList == null) {
            return rows;
        }
        List<Date[]> periods = periodList.getPeriods();
        boolean isFloat = RateTypeEnum.rate_float.getValue().equals(bill.getString(leg + "ratetype"));
        boolean inAdvance = ConfigPayTypeEnum.forward.getValue().equals(bill.getString(leg + "paydatetype"));
        boolean currencySwap = SwapTypeEnum.currency.getValue().equals(bill.getString("rateswaptype"));
        List<Map<String, Object>> parents = new ArrayList<>();
        // The kinds of principal exchange (initpriextype, endpriextype) cannot be read from the code:
        // the exchanges are the amounts the form holds, and an amount of zero gives no flow.
        if (currencySwap) {
            // The initial exchange is paid at the first period's start; when it is nonzero it
            // takes number "1" and moves every interest flow's number up by one.
            principal(rows, parents, bill.getBigDecimal(leg + "initexamount"), periods.get(0)[0], direction, currency, referDate);
        }
        for (int i = 0; i < periods.size(); i++) {
            Date start = periods.get(i)[0];
            Date end = periods.get(i)[1];
            // Numbers count the parents added so far, so with an initial exchange the first
            // interest flow is "2"; a leg paying in advance pays at the period's start, otherwise
            // at its end.
            Map<String, Object> parent = CashFlowBuildHelper.parent(String.valueOf(parents.size() + 1),
                    isFloat ? CashFlowTypeEnum.floatrate.getValue() : CashFlowTypeEnum.fixedrate.getValue(),
                    direction, currency, inAdvance ? start : end, referDate);
            List<Map<String, Object>> children = isFloat ? floatResets(bill, parent, i, periods.size(), start, end, referDate)
                    : fixedReset(bill, parent, start, end);
            List<BigDecimal[]> resets = new ArrayList<>();
            for (Map<String, Object> child : children) {
                // Each reset contributes its rate and its year fraction, taken over its adjusted
                // dates on the leg's basis; periodInterest combines these pairs with the notional.
                resets.add(new BigDecimal[]{(BigDecimal) child.get("cfuserate"), CashFlowBuildHelper.yearFraction(
                        (Date) child.get("cfadjstartdate"), (Date) child.get("cfadjenddate"), bill.getString(leg + "basis"))});
            }
            // The sign is applied before rounding to the currency.
            BigDecimal amount = CashFlowBuildHelper.round(sign.multiply(RateSwapCFCalHelper.periodInterest(notional, resets, isFloat)), currency);
            parent.put("cfamount", amount);
            parent.put("cfpayamount", amount);
            rows.add(parent);
            rows.addAll(children);
            parents.add(parent);
        }
        if (currencySwap) {
            principal(rows, parents, bill.getBigDecimal(leg + "endexamount"), periods.get(periods.size() - 1)[1], direction, currency, referDate);
        }
        List<Date> payDates = new ArrayList<>();
        // Pay dates are gathered in parent order, principal flows included, so that one
        // discount-factor lookup covers every flow of the leg.
        parents.forEach(parent -> payDates.add((Date) parent.get("cfpaydate")));
        Map<Date, BigDecimal> dfs = CashFlowBuildHelper.discountFactors(view, bill.getDynamicObject("pricerule"),
                bill.getDynamicObject(leg + "market"), referDate, payDates);
        // Only parents receive a present value; reset children carry none.
        for (Map<String, Object> parent : parents) {
            parent.put("cfpv", CashFlowBuildHelper.presentValue((BigDecimal) parent.get("cfpayamount"), (Date) parent.get("cfpaydate"),
                    referDate, dfs, currency));
        }
        return rows;
    }

    private static void principal(List<Map<String, Object>> rows, List<Map<String, Object>> parents, BigDecimal amount, Date payDate,
                                  String direction, DynamicObject currency, Date referDate) {
        // A zero exchange amount adds no row and uses no number, so parent numbering stays
        // contiguous.
        if (amount.signum() == 0) {
            return;
        }
        Map<String, Object> parent = CashFlowBuildHelper.parent(String.valueOf(parents.size() + 1), CashFlowTypeEnum.capital.getValue(),
                direction, currency, payDate, referDate);
        parent.put("cfamount", amount);
        parent.put("cfpayamount", amount);
        rows.add(parent);
        parents.add(parent);
    }

    /** A fixed leg's period has one reset: the whole period at the fixed rate. */
    private List<Map<String, Object>> fixedReset(DynamicObject bill, Map<String, Object> parent, Date start, Date end) {
        // A fixed period has exactly one child, numbered 1 under its parent.
        Map<String, Object> child = CashFlowBuildHelper.child(parent, 1);
        child.put("cfadjstartdate", start);
        child.put("cfadjenddate", end);
        child.put("cfperioddays", TcDateUtils.getDiffDays(start, end));
        // The fixed rate is read under the leg's prefix, so the receive leg uses recfixedrate.
        child.put("cfuserate", bill.getBigDecimal((isPay() ? "" : "rec") + "fixedrate"));
        List<Map<String, Object>> children = new ArrayList<>();
        children.add(child);
        return children;
    }

    /**
     * A floating leg's period resets every reset frequency (months) from its start when the index is
     * quoted regularly, else once. Each reset fixes the reset offset in working days before its start
     * when reset in advance, else before its end. The leg's first reset takes the first fixed rate when
     * the form holds one; a stub period fixes on the stub's index.
     */
    private List<Map<String, Object>> floatResets(DynamicObject bill, Map<String, Object> parent, int period, int periodCount,
                                                  Date start, Date end, Date referDate) {
        boolean isPay = isPay();
        String leg = isPay ? "" : "rec";
        // The calendar fields are named payworkcalendar and recworkcalendar, not by the plain
        // prefix rule.
        DynamicObjectCollection calendars = (DynamicObjectCollection) bill.get(isPay ? "payworkcalendar" : "recworkcalendar");
        AdjustMethodEnum method = AdjustMethodEnum.getEnumByValue(bill.getString(leg + "dateadjustmethod"));
        // A reset frequency of 0 means the loop below adds no inner reset day, so the period has a
        // single reset.
        int resetMonths = QuotaFrequency.Regular.getValue().equals(bill.getString(leg + "ratequotafreq")) ? bill.getInt(leg + "rateresetfreq") : 0;
        DynamicObject index = bill.getDynamicObject(leg + "refindex");
        boolean front = "front".equals(bill.getString(leg + "stubtype"));
        // A front stub replaces the index only in the first period and a back stub only in the
        // last, and in each case only when the form holds the stub's index.
        if (bill.getBoolean(leg + "stub") && front && period == 0 && bill.getDynamicObject(leg + "firstreferrate") != null) {
            index = bill.getDynamicObject(leg + "firstreferrate");
        } else if (bill.getBoolean(leg + "stub") && !front && period == periodCount - 1 && bill.getDynamicObject(leg + "penureferrate") != null) {
            index = bill.getDynamicObject(leg + "penureferrate");
        }
        List<Date> days = new ArrayList<>();
        days.add(start);
        // Each candidate is counted from the period start as resetMonths x n, so date adjustments
        // do not accumulate. Example: a six-month period with a 3-month frequency; n=1 gives
        // start+3 months, inside; n=2 gives start+6 months, not before end, so the loop stops with
        // the days start, start+3m, end and two resets.
        for (int n = 1; resetMonths > 0; n++) {
            Date next = TradeBusinessHelper.callAdjustSettleDate(calendars, TcDateUtils.getNextMonth(start, resetMonths * n), method);
            // An adjusted day on or after the end stops the loop; the end itself is added once,
            // after it.
            if (!next.before(end)) {
                break;
            }
            days.add(next);
        }
        days.add(end);
        boolean fixInAdvance = ConfigPayTypeEnum.forward.getValue().equals(bill.getString(leg + "rateresettype"));
        int offset = bill.getInt(leg + "rateresetoffset");
        List<Map<String, Object>> children = new ArrayList<>();
        for (int i = 0; i + 1 < days.size(); i++) {
            Date resetStart = days.get(i);
            Date resetEnd = days.get(i + 1);
            Map<String, Object> child = CashFlowBuildHelper.child(parent, i + 1);
            // The fix date is found from the reset's start when reset in advance, otherwise from
            // its end; the offset is passed negated, as the fix date lies before that day.
            Date fixDate = TradeBusinessHelper.callSettleDelayDate(calendars, fixInAdvance ? resetStart : resetEnd, -offset);
            BigDecimal rate;
            // A first fixed rate applies only to the first reset of the first period, and only
            // when it is nonzero; a zero value means there is none and the rate is looked up. Its
            // fixing date replaces the computed one only when the form holds it.
            if (period == 0 && i == 0 && bill.getBigDecimal(leg + "firstfixedrate").signum() != 0) {
                rate = bill.getBigDecimal(leg + "firstfixedrate");
                if (bill.getDate(leg + "firstfixeddate") != null) {
                    fixDate = bill.getDate(leg + "firstfixeddate");
                }
            } else {
                rate = RateSwapCFCalHelper.resetRate(bill, isPay, index, fixDate, resetStart, resetEnd, referDate);
            }
            child.put("cfratefixdate", fixDate);
            child.put("cfratefixindex", index);
            child.put("cfadjstartdate", resetStart);
            child.put("cfadjenddate", resetEnd);
            child.put("cfperioddays", TcDateUtils.getDiffDays(resetStart, resetEnd));
            child.put("cfuserate", rate);
            child.put("cfmarginamt", bill.getBigDecimal(leg + "ratemargin"));
            // Regular resets are labelled with their month count, so a 3-month frequency gives
            // "3m"; a single reset gets an empty label.
            child.put("cfresetfreq", resetMonths > 0 ? resetMonths + "m" : "");
            children.add(child);
        }
        return children;
    }
}
