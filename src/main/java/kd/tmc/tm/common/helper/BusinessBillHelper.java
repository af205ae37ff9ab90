package kd.tmc.tm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.enums.OptionsTradeTypeEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.ExRateCalMethodEnum;

/**
 * Business bill helpers: swap legs of an operation, market rates of a trade, an option's settlement and premium
 * amounts, P&L confirmation.
 */
public class BusinessBillHelper {

    /** Whether the operation acts on the near leg of a swap (its value ends in "_n"). */
    public static boolean isSwapNear(String operate) {
        return operate != null && operate.endsWith("_n");
    }

    /** Whether the operation acts on the far leg of a swap (its value ends in "_f"). */
    public static boolean isSwapFar(String operate) {
        return operate != null && operate.endsWith("_f");
    }

    /**
     * The quote of the trade's pair in the forex quote of its price rule, dated on or before the date,
     * for the settle date (null: spot); null when the trade has no price rule, the rule no quote, or the
     * quote no price of the pair.
     */
    public static ForexQuoteInfo getForexQuoteInfo(DynamicObject tradebill, Date bizDate, Date settleDate) {
        DynamicObject priceRule = tradebill.getDynamicObject("pricerule");
        DynamicObject forexQuote = priceRule == null ? null : priceRule.getDynamicObject("forexquote");
        if (forexQuote == null) {
            return null;
        }
        try {
            return MarketDataServiceHelper.getForexQuoteInfo(forexQuote.getLong("id"), pair(tradebill), bizDate, settleDate);
        } catch (KDBizException e) {
            return null;
        }
    }

    /**
     * The market rate of the trade's pair on the date for the value date (null: spot), as the trade's
     * fxquote reads. The side is the one the trade deals at: buying the pair's first currency takes the
     * quote's sell price when the pair is in quote order (its buy price when reversed), selling takes
     * the other; reverse turns the trade's direction round (closing a position, a swap's far leg).
     * Zero without a date.
     */
    public static BigDecimal getExRate(DynamicObject tradebill, Date bizDate, Date valueDate, boolean reverse) {
        if (bizDate == null) {
            return BigDecimal.ZERO;
        }
        DynamicObject priceRule = tradebill.getDynamicObject("pricerule");
        if (priceRule == null || priceRule.getDynamicObject("forexquote") == null) {
            throw new KDBizException(ResManager.loadKDString("交易%s未设置定价规则，请检查。", "BusinessBillHelper_0", "tmc-tm-common",
                    new Object[]{tradebill.getString("billno")}));
        }
        String pair = pair(tradebill);
        ForexQuoteInfo info = MarketDataServiceHelper.getForexQuoteInfo(priceRule.getDynamicObject("forexquote").getLong("id"),
                pair, bizDate, valueDate);
        boolean buysFirst = TradeDirectionEnum.buy.getValue().equals(tradebill.getString("tradedirect")) != reverse;
        boolean quoteOrder = pair.equals(info.getFxquote());
        return buysFirst == quoteOrder ? info.getSellPrice() : info.getBuyPrice();
    }

    /**
     * The execution rate of a forex option on the date for the delivery date, as getExRate gives it for
     * the side the option's holder or writer deals at: buying the pair's first currency when a call is
     * bought or a put sold, selling it otherwise.
     */
    public static BigDecimal getExRateOption(DynamicObject tradebill, Date optDate, Date deliveryDate) {
        boolean buysFirst = ForexOptionsHelper.callAndBuyORPutAndsell(tradebill.getString("tradedirect"), tradebill.getString("tradetype"));
        boolean isBuy = TradeDirectionEnum.buy.getValue().equals(tradebill.getString("tradedirect"));
        return getExRate(tradebill, optDate, deliveryDate, isBuy != buysFirst);
    }

    /**
     * The settlement amount of exercising the bill's amount (bizamt1, in the trade's currency) of a forex
     * option at the bill's execution rate: the option's intrinsic value, max(rate - strike, 0) for a call
     * and max(strike - rate, 0) for a put on the pair's first currency, worth that many units of the
     * pair's second currency per unit of the first; in the first currency when that is the bill's
     * settlement currency (divided by the rate). Received when the option was bought (positive), paid
     * when it was sold (negative); rounded to the settlement currency. Zero without a rate.
     */
    public static BigDecimal calSettleAmount_ForexOptionForBusinessBill(DynamicObject tradebill, DynamicObject bill) {
        BigDecimal rate = bill.getBigDecimal("execexrate");
        BigDecimal strike = tradebill.getBigDecimal("exchangerate");
        String[] pair = String.valueOf(tradebill.getString("fxquote")).split("/");
        if (rate.signum() == 0 || strike.signum() == 0 || pair.length != 2) {
            return BigDecimal.ZERO;
        }
        BigDecimal amount = bill.getBigDecimal("bizamt1");
        DynamicObject currency = tradebill.getDynamicObject("currency");
        BigDecimal firstAmount = currency != null && pair[0].equals(currency.getString("number")) ? amount
                : amount.divide(strike, 10, RoundingMode.HALF_UP);
        BigDecimal unit = OptionsTradeTypeEnum.put.getValue().equals(tradebill.getString("tradetype")) ? strike.subtract(rate)
                : rate.subtract(strike);
        BigDecimal value = unit.max(BigDecimal.ZERO).multiply(firstAmount);
        DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
        if (settleCurrency != null && pair[0].equals(settleCurrency.getString("number"))) {
            value = value.divide(rate, 10, RoundingMode.HALF_UP);
        }
        if (TradeDirectionEnum.sell.getValue().equals(tradebill.getString("tradedirect"))) {
            value = value.negate();
        }
        return settleCurrency == null ? value : value.setScale(settleCurrency.getInt("amtprecision"), RoundingMode.HALF_UP);
    }

    /**
     * The option's premium (premium_src, in premcurrency_src) in the bill's P&L currency at the bill's
     * premium rate (premium_pl_exrate, quoted as premium_pl_fq): divided by the rate when the quote reads
     * "P&L currency/premium currency", else multiplied; rounded to the premium currency. Zero without a
     * rate.
     */
    public static BigDecimal calPremium_PL(DynamicObject bill) {
        DynamicObject plCurrency = bill.getDynamicObject("plcurrency");
        DynamicObject premCurrency = bill.getDynamicObject("premcurrency_src");
        BigDecimal rate = bill.getBigDecimal("premium_pl_exrate");
        if (plCurrency == null || premCurrency == null || rate.signum() == 0) {
            return BigDecimal.ZERO;
        }
        return premiumInPlCurrency(bill.getBigDecimal("premium_src"), rate, bill.getString("premium_pl_fq"), plCurrency, premCurrency);
    }

    /** The premium at the rate quoted as fxquote, from the premium currency into the P&L currency. */
    static BigDecimal premiumInPlCurrency(BigDecimal premium, BigDecimal rate, String fxquote, DynamicObject plCurrency,
                                          DynamicObject premCurrency) {
        BigDecimal converted;
        if ((plCurrency.getString("number") + "/" + premCurrency.getString("number")).equals(fxquote)) {
            converted = premium.divide(rate, 10, RoundingMode.HALF_UP);
        } else {
            converted = premium.multiply(rate);
        }
        return converted.setScale(premCurrency.getInt("amtprecision"), RoundingMode.HALF_UP);
    }

    /**
     * Whether P&L confirmation does not apply to the bill: a deferral or a maturity change has a P&L
     * only when its rate is worked out as spot rate plus forward points.
     */
    public static boolean cannotPlConfirm(DynamicObject bill) {
        String operate = bill.getString("operate");
        boolean datesOnly = operate != null && (operate.startsWith(BizOperateEnum.defer.getValue())
                || operate.startsWith(BizOperateEnum.maudate.getValue()));
        return datesOnly && !ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(bill.getString("exratecalmtd"));
    }

    /**
     * The P&L of an amount of the trade's first currency dealt at the contract rate and valued at the market
     * rate, in the P&L currency, unrounded: (market - contract) x amount when the pair is in quote order,
     * else (1/market - 1/contract) x amount; turned into the first currency when that is the P&L currency
     * (divided by, resp. multiplied with, the market rate); negated for a sell trade. Zero when a rate
     * needed is zero.
     */
    public static BigDecimal calPlAmt(DynamicObject tradeBill, DynamicObject plCurrency, BigDecimal amount,
                                      BigDecimal marketRate, BigDecimal contractRate) {
        String pair = pair(tradeBill);
        boolean quoteOrder = pair != null && !pair.isEmpty() && pair.equals(tradeBill.getString("fxquote"));
        boolean inFirst = plCurrency != null && tradeBill.getDynamicObject("currency") != null
                && plCurrency.getLong("id") == tradeBill.getDynamicObject("currency").getLong("id");
        BigDecimal pl;
        if (quoteOrder) {
            pl = marketRate.subtract(contractRate).multiply(amount);
            if (inFirst) {
                pl = marketRate.signum() == 0 ? BigDecimal.ZERO : pl.divide(marketRate, 10, RoundingMode.HALF_UP);
            }
        } else {
            if (marketRate.signum() == 0 || contractRate.signum() == 0) {
                pl = BigDecimal.ZERO;
            } else {
                pl = BigDecimal.ONE.divide(marketRate, 10, RoundingMode.HALF_UP)
                        .subtract(BigDecimal.ONE.divide(contractRate, 10, RoundingMode.HALF_UP)).multiply(amount);
            }
            if (inFirst) {
                pl = pl.multiply(marketRate);
            }
        }
        return TradeDirectionEnum.sell.getValue().equals(tradeBill.getString("tradedirect")) ? pl.negate() : pl;
    }

    /**
     * Fills what a business bill pushed from another bill takes from its trade: the trade's org and quote
     * (fq) when the bill has none, and the two delivery rows (entrydetail: direction, currency, amount and
     * rest amount of the first and the second currency; a sell trade, a sold call or a bought put, and a
     * far-leg operation turn the directions round, as the business bill form does).
     */
    public static void buildOtherForPush(DynamicObject bill) {
        DynamicObject tradeBill = bill.getDynamicObject("tradebill");
        if (tradeBill == null) {
            return;
        }
        if (bill.getDynamicObject("org") == null) {
            bill.set("org", tradeBill.getDynamicObject("org"));
        }
        if (bill.getString("fq") == null || bill.getString("fq").isEmpty()) {
            bill.set("fq", tradeBill.getString("fxquote"));
        }
        String dir = tradeBill.getString("tradedirect");
        boolean firstBought;
        DynamicObject protectType = tradeBill.getDynamicObject("protecttype");
        if (protectType != null && ProductTypeEnum.FOREXOPTION.getValue().equals(protectType.getString("number"))) {
            firstBought = ForexOptionsHelper.callAndBuyORPutAndsell(dir, tradeBill.getString("tradetype"));
        } else {
            firstBought = TradeDirectionEnum.buy.getValue().equals(dir);
        }
        String operate = bill.getString("operate");
        if (operate != null && operate.indexOf("_f") > 0) {
            firstBought = !TradeDirectionEnum.buy.getValue().equals(dir);
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entrydetail");
        rows.clear();
        DynamicObject first = rows.addNew();
        first.set("direct_detail", firstBought ? "buy" : "sell");
        first.set("currency_detail", tradeBill.getDynamicObject("currency"));
        first.set("bizamt_detail", bill.getBigDecimal("bizamt1"));
        first.set("restamt_detail", bill.getBigDecimal("restamt1"));
        DynamicObject second = rows.addNew();
        second.set("direct_detail", firstBought ? "sell" : "buy");
        second.set("currency_detail", tradeBill.getDynamicObject("sellcurrency"));
        second.set("bizamt_detail", bill.getBigDecimal("bizamt2"));
        second.set("restamt_detail", bill.getBigDecimal("restamt2"));
    }

    /** The trade's pair, its fxquote when it has none. */
    private static String pair(DynamicObject tradebill) {
        String pair = tradebill.getString("pair");
        return pair == null || pair.isEmpty() ? tradebill.getString("fxquote") : pair;
    }
}
