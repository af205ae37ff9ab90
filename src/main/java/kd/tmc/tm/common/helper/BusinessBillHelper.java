package kd.tmc.tm.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.ExRateCalMethodEnum;

/**
 * Business bill helpers: swap legs of an operation, market rates of a trade, P&L confirmation.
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
                    new Object[]{tradebill.getString("number")}));
        }
        String pair = pair(tradebill);
        ForexQuoteInfo info = MarketDataServiceHelper.getForexQuoteInfo(priceRule.getDynamicObject("forexquote").getLong("id"),
                pair, bizDate, valueDate);
        boolean buysFirst = TradeDirectionEnum.buy.getValue().equals(tradebill.getString("tradedirect")) != reverse;
        boolean quoteOrder = pair.equals(info.getFxquote());
        return buysFirst == quoteOrder ? info.getSellPrice() : info.getBuyPrice();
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

    /** The trade's pair, its fxquote when it has none. */
    private static String pair(DynamicObject tradebill) {
        String pair = tradebill.getString("pair");
        return pair == null || pair.isEmpty() ? tradebill.getString("fxquote") : pair;
    }
}
