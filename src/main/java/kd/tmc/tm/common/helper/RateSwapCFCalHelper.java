package kd.tmc.tm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.tm.common.enums.CashFlowTypeEnum;

/**
 * Rate-swap cash flows: the rate of a floating reset, the interest of a period, and the revaluation of
 * a leg's saved flows on a reference day.
 */
public class RateSwapCFCalHelper {

    /**
     * Revalues a leg's cash flows (pay leg: plain fields, receive leg: rec-prefixed) in place on the
     * reference day: a floating reset fixed after that day gets the rate the curve then projects, and
     * its period's interest follows; every flow is marked historic when paid before the day, and its
     * present value is its pay amount times the discount factor of its pay day (none once paid).
     */
    public static void calCashFlows_swap(DynamicObject[] cashFlows, Date referDate, DynamicObject tradeBill, Map<Date, BigDecimal> dfs, Boolean isPay) {
        BigDecimal notional = tradeBill.getBigDecimal(isPay ? "amount" : "recamount");
        DynamicObject currency = tradeBill.getDynamicObject(isPay ? "currency" : "reccurrency");
        BigDecimal sign = isPay ? BigDecimal.ONE.negate() : BigDecimal.ONE;
        for (DynamicObject cashFlow : cashFlows) {
            Date payDate = cashFlow.getDate("cfpaydate");
            if (CashFlowTypeEnum.floatrate.getValue().equals(cashFlow.getString("cftype"))) {
                boolean projected = false;
                List<BigDecimal[]> resets = new ArrayList<>();
                for (DynamicObject reset : cashFlow.getDynamicObjectCollection("entrys")) {
                    Date fixDate = reset.getDate("cfratefixdate");
                    Date start = reset.getDate("cfadjstartdate");
                    Date end = reset.getDate("cfadjenddate");
                    if (fixDate != null && fixDate.after(referDate)) {
                        reset.set("cfuserate", resetRate(tradeBill, isPay, reset.getDynamicObject("cfratefixindex"), fixDate, start, end, referDate));
                        projected = true;
                    }
                    resets.add(new BigDecimal[]{reset.getBigDecimal("cfuserate"),
                            CashFlowBuildHelper.yearFraction(start, end, tradeBill.getString(isPay ? "basis" : "recbasis"))});
                }
                if (projected) {
                    BigDecimal amount = CashFlowBuildHelper.round(sign.multiply(periodInterest(notional, resets, true)), currency);
                    cashFlow.set("cfamount", amount);
                    cashFlow.set("cfpayamount", amount);
                }
            }
            cashFlow.set("cfishis", payDate.before(referDate));
            cashFlow.set("cfpv", CashFlowBuildHelper.presentValue(cashFlow.getBigDecimal("cfpayamount"), payDate, referDate, dfs, currency));
        }
    }

    /**
     * The rate (percent) of a floating reset of the leg: the index's fixing on the fixing day once that
     * day is reached and the index has one, else the forward rate of the leg's market curve over the
     * reset; plus the leg's margin.
     */
    public static BigDecimal resetRate(DynamicObject tradeBill, boolean isPay, DynamicObject index, Date fixDate, Date start, Date end, Date referDate) {
        String leg = isPay ? "" : "rec";
        BigDecimal margin = tradeBill.getBigDecimal(leg + "ratemargin");
        if (index != null && !fixDate.after(referDate)) {
            BigDecimal fixing = MarketDataServiceHelper.referRate(index.getString("number"), fixDate);
            if (fixing != null) {
                return fixing.add(margin);
            }
        }
        return CashFlowBuildHelper.forwardRate(tradeBill.getDynamicObject("pricerule"), tradeBill.getDynamicObject(leg + "market"),
                referDate, start, end).add(margin);
    }

    /**
     * The interest of a period from its resets ({rate in percent, year fraction}): floating resets
     * compound, notional x (product of (1 + rate/100 x fraction) - 1); fixed ones add up.
     */
    public static BigDecimal periodInterest(BigDecimal notional, List<BigDecimal[]> resets, boolean compound) {
        if (!compound || resets.size() == 1) {
            BigDecimal sum = BigDecimal.ZERO;
            for (BigDecimal[] reset : resets) {
                sum = sum.add(CashFlowBuildHelper.interest(notional, reset[0], reset[1]));
            }
            return sum;
        }
        BigDecimal factor = BigDecimal.ONE;
        for (BigDecimal[] reset : resets) {
            factor = factor.multiply(BigDecimal.ONE.add(CashFlowBuildHelper.interest(BigDecimal.ONE, reset[0], reset[1])));
        }
        return notional.multiply(factor.subtract(BigDecimal.ONE));
    }
}
