package kd.tmc.tm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.DBServiceHelper;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.ReturnValTypeEnum;
import kd.tmc.fbp.common.enums.YieldTypeEnum;
import kd.tmc.fbp.common.helper.MarketDataHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.TcDateUtils;

/**
 * Rules the cash-flow builders share: the valuation day, rounding, day counts, the curves of the
 * price rule and the rows of the grid.
 */
public final class CashFlowBuildHelper {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private CashFlowBuildHelper() {
    }

    /** The day the flows are valued on: the trade's reference day, or today without one. */
    public static Date referDate(ModelAgent model) {
        Date referDate = (Date) model.getValue("referdate");
        return DateUtils.truncateDate(referDate != null ? referDate : TcDateUtils.getCurrentDate());
    }

    /** The amount rounded half up to the currency's precision (2 without a currency). */
    public static BigDecimal round(BigDecimal amount, DynamicObject currency) {
        int precision = currency == null ? 2 : currency.getInt("amtprecision");
        return amount.setScale(precision, RoundingMode.HALF_UP);
    }

    /** The part of a year from start to end: the actual days over the days of the basis's year. */
    public static BigDecimal yearFraction(Date start, Date end, String basis) {
        Calendar day = Calendar.getInstance();
        day.setTime(start);
        int yearDays = TradeBusinessHelper.getBasis_YearDay(day.get(Calendar.YEAR), BasisEnum.valueOf(basis));
        return new BigDecimal(TcDateUtils.getDiffDays(start, end)).divide(new BigDecimal(yearDays), 10, RoundingMode.HALF_UP);
    }

    /** The interest of an amount at a rate (percent) over a year fraction. */
    public static BigDecimal interest(BigDecimal amount, BigDecimal rate, BigDecimal fraction) {
        return amount.multiply(rate).multiply(fraction).divide(HUNDRED, 10, RoundingMode.HALF_UP);
    }

    /**
     * The forward rate (percent) from start to end that the price rule's reference curve of the market
     * gives on the reference day; zero without such a curve.
     */
    public static BigDecimal forwardRate(DynamicObject priceRule, DynamicObject market, Date referDate, Date start, Date end) {
        return MarketDataHelper.yieldCurve(curveId(priceRule, market, YieldTypeEnum.ref), YieldTypeEnum.ref,
                ReturnValTypeEnum.furrate, referDate, start, end);
    }

    /** The discount factors of the days on the price rule's discount curve of the market. */
    public static Map<Date, BigDecimal> discountFactors(IFormView view, DynamicObject priceRule, DynamicObject market, Date referDate,
                                                        Collection<Date> days) {
        if (market == null) {
            return new HashMap<>();
        }
        return MarketDataHelper.getDiscfactor(view, referDate, priceRule, new Long[]{(Long) market.getPkValue()},
                days.toArray(new Date[0])).getYieldCurve()[0].getDfMap();
    }

    /** The value on the reference day of an amount paid on the day: none once paid, else discounted. */
    public static BigDecimal presentValue(BigDecimal amount, Date payDate, Date referDate, Map<Date, BigDecimal> dfs, DynamicObject currency) {
        if (payDate.before(referDate)) {
            return BigDecimal.ZERO;
        }
        BigDecimal df = dfs.get(payDate);
        return round(amount.multiply(df == null ? BigDecimal.ZERO : df), currency);
    }

    /** A parent row: a new id, its number, kind, direction, currency and pay day. */
    public static Map<String, Object> parent(String no, String type, String direction, DynamicObject currency, Date payDate, Date referDate) {
        Map<String, Object> row = new HashMap<>();
        row.put("id", DBServiceHelper.genGlobalLongId());
        row.put("no", no);
        row.put("cftype", type);
        row.put("cfdirection", direction);
        row.put("cfcurrency", currency);
        row.put("cfpaydate", payDate);
        row.put("cfishis", payDate.before(referDate));
        return row;
    }

    /** A child row of the parent, numbered after it ("2-1"). */
    public static Map<String, Object> child(Map<String, Object> parent, int index) {
        Map<String, Object> row = new HashMap<>();
        row.put("pid", parent.get("id"));
        row.put("no", parent.get("no") + "-" + index);
        return row;
    }

    /** The price rule's curve of the use (reference or discount) for the market, or null. */
    private static Long curveId(DynamicObject priceRule, DynamicObject market, YieldTypeEnum type) {
        if (priceRule == null || market == null) {
            return null;
        }
        for (DynamicObject row : priceRule.getDynamicObjectCollection("yield")) {
            DynamicObject rowMarket = row.getDynamicObject("market");
            if (rowMarket != null && rowMarket.getPkValue().equals(market.getPkValue()) && type.getValue().equals(row.getString("type"))
                    && row.getDynamicObject("yields") != null) {
                return (Long) row.getDynamicObject("yields").getPkValue();
            }
        }
        return null;
    }
}
