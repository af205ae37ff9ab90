// Replacement of the outside shared library kd.tmc.fbp: the reference premium of a forex option, by the
// Garman-Kohlhagen model (by Black's model on the forward rate for a European option).
package kd.tmc.fbp.common.helper.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.TcDateUtils;

public class OptionsBizHelper {

    /**
     * The premium of the option's remaining base amount in the price currency, rounded to 2 decimals. The
     * trade gives call or put ("tradetype"), the style ("optiontype"), the strike ("exchangerate"), the pair
     * ("fxquote", base first) and the expiry ("adjustsettledate"); the P&L bill gives the day valued
     * ("updatedate") and the amounts of each currency. The rate is the forward rate for a European option,
     * else the spot rate (an American option is valued as a European one); rates are percent:
     * {volatility, base currency rate, price currency rate}.
     */
    public static BigDecimal getReferPremiumOption(ModelAgent trade, BigDecimal exRate, DynamicObject plInfo, BigDecimal[] rates) {
        double omega = "put".equals(trade.getValue("tradetype")) ? -1 : 1;
        double rate = exRate.doubleValue();
        double strike = new BigDecimal(String.valueOf(trade.getValue("exchangerate"))).doubleValue();
        double sigma = rates[0].doubleValue() / 100;
        double rf = rates[1].doubleValue() / 100;
        double rd = rates[2].doubleValue() / 100;
        Date day = plInfo.getDate("updatedate") == null ? DateUtils.getCurrentDate() : plInfo.getDate("updatedate");
        Date expiry = trade.getDataEntity().getDate("adjustsettledate");
        double t = expiry == null ? 0 : TcDateUtils.getDiffDays(day, expiry) / 365.0;
        boolean european = "european".equals(trade.getValue("optiontype"));
        double unit;
        if (t <= 0 || sigma <= 0) {
            unit = Math.max(omega * (rate - strike), 0);
        } else if (european) {
            double d1 = (Math.log(rate / strike) + sigma * sigma * t / 2) / (sigma * Math.sqrt(t));
            double d2 = d1 - sigma * Math.sqrt(t);
            unit = Math.exp(-rd * t) * omega * (rate * cdf(omega * d1) - strike * cdf(omega * d2));
        } else {
            double d1 = (Math.log(rate / strike) + (rd - rf + sigma * sigma / 2) * t) / (sigma * Math.sqrt(t));
            double d2 = d1 - sigma * Math.sqrt(t);
            unit = omega * (rate * Math.exp(-rf * t) * cdf(omega * d1) - strike * Math.exp(-rd * t) * cdf(omega * d2));
        }
        return BigDecimal.valueOf(unit).multiply(baseAmount(trade, plInfo)).setScale(2, RoundingMode.HALF_UP);
    }

    /** The bill's amount in the base currency of the pair. */
    private static BigDecimal baseAmount(ModelAgent trade, DynamicObject plInfo) {
        String base = String.valueOf(trade.getValue("fxquote")).split("/")[0];
        DynamicObject buyCurrency = plInfo.getDynamicObject("buycurrency");
        return buyCurrency != null && base.equals(buyCurrency.getString("number")) ? plInfo.getBigDecimal("buyamount") : plInfo.getBigDecimal("sellamount");
    }

    /** The standard normal distribution (Abramowitz and Stegun 26.2.17, error below 7.5e-8). */
    private static double cdf(double x) {
        double k = 1 / (1 + 0.2316419 * Math.abs(x));
        double poly = k * (0.319381530 + k * (-0.356563782 + k * (1.781477937 + k * (-1.821255978 + k * 1.330274429))));
        double tail = Math.exp(-x * x / 2) / Math.sqrt(2 * Math.PI) * poly;
        return x >= 0 ? 1 - tail : tail;
    }
}
