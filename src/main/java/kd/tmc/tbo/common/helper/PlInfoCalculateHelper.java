package kd.tmc.tbo.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.ExRateDirEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.common.enums.ForexSwapsTypeEnum;

/**
 * Floating P&L of forex and rate trades, from the market data of a P&L bill (tbo_plinfo or a history
 * row of it).
 * <p>
 * A forex P&L bill holds the deal's two currencies and amounts (buycurrency, buyamount, sellcurrency,
 * sellamount), the contract rate (exrate) and the market rate (referexrate), both quoted as the trade's
 * pair (tradebill.fxquote, "BASE/PRICE"). The floating P&L is the plain mark-to-market of the remaining
 * amounts: (market rate - contract rate) x base amount, positive when the base currency is bought. It is
 * in the price currency; when the P&L currency is the base currency it is divided by the spot rate.
 * <p>
 * The flag {@code round} of the calculators rounds the P&L to the amount precision of the P&L currency.
 */
public class PlInfoCalculateHelper {

    private static final int RATE_SCALE = 10;

    /**
     * The floating P&L of a forward or swap leg: keys "floatplamt" and "spotexrate" (the spot rate used to
     * bring the P&L into the base currency: the given one, else the quote's spot middle price on the update
     * day when needed, else the given value or zero).
     */
    public static Map<String, Object> calFloatPlAmt_Forex(DynamicObject plInfo, DynamicObject tradeBill, boolean round, BigDecimal spotExRate) {
        return floatPl(plInfo, tradeBill, round, spotExRate, rateDifferencePl(plInfo, tradeBill));
    }

    /**
     * The floating P&L of an option netted by exchange rates: the rate difference of exercising, as a
     * forward's, taken only where exercise pays its holder: never below zero for an option bought, never
     * above zero for an option sold. Same keys as {@link #calFloatPlAmt_Forex}.
     */
    public static Map<String, Object> calFloatPl_ForexOption_byExRate(DynamicObject plInfo, DynamicObject tradeBill, boolean round, BigDecimal spotExRate) {
        BigDecimal pl = rateDifferencePl(plInfo, tradeBill);
        pl = isSold(tradeBill) ? pl.min(BigDecimal.ZERO) : pl.max(BigDecimal.ZERO);
        return floatPl(plInfo, tradeBill, round, spotExRate, pl);
    }

    /**
     * The floating P&L of an option netted by current value: the reference premium less the premium paid
     * for an option bought, the premium received less the reference premium for one sold. Both premiums
     * are amounts of the option's premium currency.
     */
    public static BigDecimal calFloatPl_ForexOption_byReferPremium(DynamicObject plInfo, DynamicObject tradeBill, boolean round) {
        BigDecimal pl = plInfo.getBigDecimal("referpremium").subtract(tradeBill.getBigDecimal("premium"));
        pl = isSold(tradeBill) ? pl.negate() : pl;
        return round ? round(plInfo, pl) : pl;
    }

    /**
     * The floating P&L of a forward rate agreement, in its currency: the settlement amount
     * N x (F - K) / 100 x d / B discounted at the forward rate, 1 / (1 + F / 100 x d / B), with F the
     * predicted rate (plInfo.referexrate), K the contract rate, d the days of the contract period (its cash
     * flow's, else settle to end date) and B the days of the year by the basis (360 when none is set);
     * negative for an agreement sold.
     */
    public static BigDecimal calFloatPlAmt_ForwRateAgree(DynamicObject plInfo, long tradeBillId) {
        DynamicObject fra = BusinessDataServiceHelper.loadSingle(tradeBillId, "tm_forwrateagree");
        if (fra == null) {
            return BigDecimal.ZERO;
        }
        int days = 0;
        DynamicObject cashFlow = BusinessDataServiceHelper.loadSingle("tm_cashflow", "entrys.cfperioddays",
                new QFilter[]{new QFilter("billid", "=", tradeBillId)});
        if (cashFlow != null && !cashFlow.getDynamicObjectCollection("entrys").isEmpty()) {
            days = cashFlow.getDynamicObjectCollection("entrys").get(0).getInt("cfperioddays");
        }
        if (days == 0 && fra.getDate("adjustsettledate") != null && fra.getDate("adjustenddate") != null) {
            days = TcDateUtils.getDiffDays(fra.getDate("adjustsettledate"), fra.getDate("adjustenddate"));
        }
        Date day = plInfo.getDate("updatedate") == null ? TcDateUtils.getCurrentDate() : plInfo.getDate("updatedate");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        String basis = fra.getString("basis");
        int yearDays = EmptyUtil.isEmpty(basis) ? 360 : TradeBusinessHelper.getBasis_YearDay(calendar.get(Calendar.YEAR), BasisEnum.valueOf(basis));
        BigDecimal term = new BigDecimal(days).divide(new BigDecimal(yearDays), RATE_SCALE, RoundingMode.HALF_UP);
        BigDecimal forward = plInfo.getBigDecimal("referexrate");
        BigDecimal settle = fra.getBigDecimal("amount").multiply(forward.subtract(fra.getBigDecimal("contractrate")))
                .multiply(term).divide(new BigDecimal(100), RATE_SCALE, RoundingMode.HALF_UP);
        BigDecimal discount = BigDecimal.ONE.add(forward.multiply(term).divide(new BigDecimal(100), RATE_SCALE, RoundingMode.HALF_UP));
        BigDecimal pl = settle.divide(discount, RATE_SCALE, RoundingMode.HALF_UP);
        return round(plInfo, isSold(fra) ? pl.negate() : pl);
    }

    /**
     * The market rate of a forward or swap leg in the buy-or-sell-price mode: the price at which the bank
     * takes the base currency back (its buy price) when the bill bought it, else its sell price.
     */
    public static BigDecimal getReferExRate(ForexQuoteInfo fqInfo, DynamicObject tradeBill, DynamicObject plInfo) {
        return boughtBase(plInfo, fqInfo.getFxquote()) ? fqInfo.getBuyPrice() : fqInfo.getSellPrice();
    }

    /**
     * The market rate of an option in the buy-or-sell-price mode: the buy price when exercising would
     * leave the bill holding the base currency (a call bought or a put sold), else the sell price.
     */
    public static BigDecimal getReferExRate_ForexOptions(ForexQuoteInfo fqInfo, DynamicObject tradeBill) {
        boolean call = !"put".equals(tradeBill.getString("tradetype"));
        return call != isSold(tradeBill) ? fqInfo.getBuyPrice() : fqInfo.getSellPrice();
    }

    /** The settle date whose forward quote values the bill: a swap's far leg settles on its far date. */
    public static Date getDeyDateForReferExRate(DynamicObject plInfo) {
        DynamicObject tradeBill = plInfo.getDynamicObject("tradebill");
        if (tradeBill == null) {
            return null;
        }
        DynamicObject tradeType = plInfo.getDynamicObject("tradetype");
        boolean swap = tradeType != null && ProductTypeEnum.FOREXSWAPS.getValue().equals(tradeType.getString("number"));
        if (swap && "isfar".equals(plInfo.getString("swapdir"))
                && !ForexSwapsTypeEnum.SPOTTOSPOT.getValue().equals(tradeBill.getString("swaptype"))) {
            return tradeBill.getDate("adjustsettledate_far");
        }
        return tradeBill.getDate("adjustsettledate");
    }

    /**
     * The business record (tm_bizrecord) behind the bill, with its remaining amount "restamt"; a bill that
     * names none answers a record holding its own remaining amount.
     */
    public static DynamicObject getBizBillBizRecord(DynamicObject plInfo) {
        Object bizRecordId = plInfo.get("bizrecord");
        DynamicObject bizRecord = EmptyUtil.isEmpty(bizRecordId) ? null
                : QueryServiceHelper.queryOne("tm_bizrecord", "id,restamt", new QFilter("id", "=", bizRecordId).toArray());
        if (bizRecord == null) {
            bizRecord = BusinessDataServiceHelper.newDynamicObject("tm_bizrecord");
            bizRecord.set("restamt", plInfo.getBigDecimal("bizrestamt"));
        }
        return bizRecord;
    }

    /**
     * The rate that turns an amount of one currency into the other, from a quote of the pair in either
     * order: the middle price, or (in the org's buy-or-sell-price mode) the bank's buy price of the
     * currency given up. A quote in the other order is inverted (10 decimals).
     */
    public static BigDecimal getRateByParam(DynamicObject org, DynamicObject fromCur, DynamicObject toCur, ForexQuoteInfo fqInfo) {
        String exRateDir = TmcParameterHelper.getAppStringParameter(TmcAppEnum.TM.getId(), org.getLong("id"), "exratedir");
        boolean middle = !ExRateDirEnum.BUY_OR_SELL_PRICE.getValue().equals(exRateDir);
        boolean direct = fromCur.getString("number").equals(fqInfo.getFxquote().split("/")[0]);
        BigDecimal price = middle ? fqInfo.getMiddleprice() : direct ? fqInfo.getBuyPrice() : fqInfo.getSellPrice();
        if (direct) {
            return price;
        }
        return EmptyUtil.isEmpty(price) ? BigDecimal.ZERO : BigDecimal.ONE.divide(price, RATE_SCALE, RoundingMode.HALF_UP);
    }

    /**
     * (market rate - contract rate) x base amount, in the price currency, positive when the base is bought;
     * zero while the bill has no market rate.
     */
    private static BigDecimal rateDifferencePl(DynamicObject plInfo, DynamicObject tradeBill) {
        if (EmptyUtil.isEmpty(plInfo.getBigDecimal("referexrate"))) {
            return BigDecimal.ZERO;
        }
        String fxQuote = tradeBill.getString("fxquote");
        boolean boughtBase = boughtBase(plInfo, fxQuote);
        BigDecimal baseAmount = boughtBase ? plInfo.getBigDecimal("buyamount") : plInfo.getBigDecimal("sellamount");
        BigDecimal pl = plInfo.getBigDecimal("referexrate").subtract(plInfo.getBigDecimal("exrate")).multiply(baseAmount);
        return boughtBase ? pl : pl.negate();
    }

    /** The P&L of the price currency, in the P&L currency: divided by the spot rate when that is the base. */
    private static Map<String, Object> floatPl(DynamicObject plInfo, DynamicObject tradeBill, boolean round, BigDecimal spotExRate, BigDecimal pl) {
        Map<String, Object> result = new HashMap<>();
        String fxQuote = tradeBill.getString("fxquote");
        DynamicObject plCurrency = plInfo.getDynamicObject("plcurrency");
        BigDecimal spot = spotExRate == null ? BigDecimal.ZERO : spotExRate;
        if (plCurrency != null && fxQuote != null && plCurrency.getString("number").equals(fxQuote.split("/")[0])) {
            if (EmptyUtil.isEmpty(spot)) {
                spot = spotRate(plInfo, fxQuote);
            }
            pl = EmptyUtil.isEmpty(spot) ? BigDecimal.ZERO : pl.divide(spot, RATE_SCALE, RoundingMode.HALF_UP);
        }
        result.put("floatplamt", round ? round(plInfo, pl) : pl);
        result.put("spotexrate", spot);
        return result;
    }

    /** The spot middle price of the pair on the update day from the bill's quote (a reverse quote inverted), or zero. */
    private static BigDecimal spotRate(DynamicObject plInfo, String fxQuote) {
        DynamicObject forexQuote = plInfo.getDynamicObject("forexquote");
        Date updateDate = plInfo.getDate("updatedate");
        if (forexQuote == null || updateDate == null) {
            return BigDecimal.ZERO;
        }
        ForexQuoteInfo spot = MarketDataServiceHelper.getForexQuoteInfo(forexQuote.getLong("id"), fxQuote, updateDate, null);
        BigDecimal middle = spot.getMiddleprice();
        if (fxQuote.equals(spot.getFxquote()) || EmptyUtil.isEmpty(middle)) {
            return middle;
        }
        return BigDecimal.ONE.divide(middle, RATE_SCALE, RoundingMode.HALF_UP);
    }

    /** Whether the bill buys the base (left) currency of the pair. */
    private static boolean boughtBase(DynamicObject plInfo, String fxQuote) {
        DynamicObject buyCurrency = plInfo.getDynamicObject("buycurrency");
        return buyCurrency != null && fxQuote != null && buyCurrency.getString("number").equals(fxQuote.split("/")[0]);
    }

    /** Whether the trade was sold (its direction "sell"). */
    private static boolean isSold(DynamicObject tradeBill) {
        return "sell".equals(tradeBill.getString("tradedirect"));
    }

    /** The amount at the P&L currency's precision (HALF_UP), or as it is without a P&L currency. */
    private static BigDecimal round(DynamicObject plInfo, BigDecimal amount) {
        DynamicObject plCurrency = plInfo.getDynamicObject("plcurrency");
        return plCurrency == null ? amount : amount.setScale(plCurrency.getInt("amtprecision"), RoundingMode.HALF_UP);
    }
}
