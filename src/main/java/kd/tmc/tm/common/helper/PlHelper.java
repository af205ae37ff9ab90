package kd.tmc.tm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.tm.common.enums.ForexSwapsTypeEnum;
import kd.tmc.tm.common.enums.PlConfirmStatusEnum;

/**
 * P&L helpers of business bills.
 */
public class PlHelper {

    /**
     * Whether a locked business bill gets its P&L fields opened again: only while its P&L awaits
     * confirmation.
     */
    public static boolean isEnableCommonForPlConfirm(DynamicObject bill) {
        return PlConfirmStatusEnum.ToBeConfirmed.getValue().equals(bill.getString("plconfirmstatus"));
    }

    /**
     * The P&L fields of an option exercise: the premium in the P&L currency (premium_pl_fq,
     * premium_pl_exrate, premium_pl; empty when the P&L currency is the premium currency) and the close
     * P&L plamt = settleamount minus the premium's share of the exercised amount (plus it for a sold
     * option). Empty without a P&L or premium currency.
     */
    public static Map<String, Object> calPlAmt_Ex_ForexOptionForBusinessBill(DynamicObject tradebill, DynamicObject bill) {
        Map<String, Object> result = premiumPl(tradebill, bill);
        if (!result.isEmpty()) {
            result.put("plamt", bill.getBigDecimal("settleamount").add(premiumShare(tradebill, bill, result)));
        }
        return result;
    }

    /**
     * The P&L fields of giving an option up: the premium in the P&L currency as on exercise, and the
     * close P&L plamt = the premium's share of the amount given up, lost (negative) for a bought option.
     */
    public static Map<String, Object> calPlAmt_GiveUp_ForexOptionForBusinessBill(DynamicObject tradebill, DynamicObject bill) {
        Map<String, Object> result = premiumPl(tradebill, bill);
        if (!result.isEmpty()) {
            result.put("plamt", premiumShare(tradebill, bill, result));
        }
        return result;
    }

    /**
     * Whether the expiry delivery of a forex swap leg has a P&L: the far leg of a spot-forward swap, and
     * either leg of a forward-forward swap.
     */
    public static boolean isNeedPl_ForexSwapExpireDey(Long tradeBillId, String operate) {
        DynamicObject swap = TmcDataServiceHelper.loadSingle(tradeBillId, "tm_forex_swaps", "swaptype");
        String swapType = swap == null ? null : swap.getString("swaptype");
        return ForexSwapsTypeEnum.SPOTTOFWD.getValue().equals(swapType) && BusinessBillHelper.isSwapFar(operate)
                || ForexSwapsTypeEnum.FWDTOFWD.getValue().equals(swapType);
    }

    /** The result of paying a rate swap's interest or capital: what is received (bizamt2) less what is paid (bizamt1). */
    public static BigDecimal calPlAmt_Rate_RateSwapForBusinessBill(DynamicObject bill) {
        return bill.getBigDecimal("bizamt2").abs().subtract(bill.getBigDecimal("bizamt1").abs());
    }

    /**
     * The result of paying a currency swap's interest or capital in the P&L currency: the received amount
     * (bizamt2, in the receive currency) less the paid amount (bizamt1, in the pay currency), each leg
     * turned into the P&L currency at the execution rate quoted as fxquotetype (multiplied when the leg's
     * currency leads the quote, else divided). A leg that needs the rate and has none counts zero.
     */
    public static BigDecimal calPlAmt_Currency_RateSwapForBusinessBill(DynamicObject bill) {
        DynamicObject tradebill = bill.getDynamicObject("tradebill");
        DynamicObject plCurrency = bill.getDynamicObject("plcurrency");
        BigDecimal rate = bill.getBigDecimal("execexrate");
        String fxquote = bill.getString("fxquotetype");
        BigDecimal rec = inPlCurrency(bill.getBigDecimal("bizamt2").abs(), tradebill.getDynamicObject("reccurrency"), plCurrency, rate, fxquote);
        BigDecimal pay = inPlCurrency(bill.getBigDecimal("bizamt1").abs(), tradebill.getDynamicObject("currency"), plCurrency, rate, fxquote);
        return rec.subtract(pay);
    }

    private static BigDecimal inPlCurrency(BigDecimal amount, DynamicObject currency, DynamicObject plCurrency, BigDecimal rate, String fxquote) {
        if (amount.signum() == 0 || currency == null || plCurrency == null || currency.getPkValue().equals(plCurrency.getPkValue())) {
            return amount;
        }
        if (rate.signum() == 0 || fxquote == null || fxquote.isEmpty()) {
            return BigDecimal.ZERO;
        }
        if (currency.getString("number").equals(fxquote.split("/")[0])) {
            return amount.multiply(rate);
        }
        return amount.divide(rate, 10, RoundingMode.HALF_UP);
    }

    /**
     * The premium in the bill's P&L currency: without conversion when it is the premium currency, else at
     * the quote of "P&L currency/premium currency" of the trade's price rule on the bill's date (the sell
     * price when quoted so, the buy price when quoted the other way round).
     */
    private static Map<String, Object> premiumPl(DynamicObject tradebill, DynamicObject bill) {
        Map<String, Object> result = new LinkedHashMap<>();
        DynamicObject plCurrency = bill.getDynamicObject("plcurrency");
        DynamicObject premCurrency = tradebill.getDynamicObject("premiumcurrency");
        if (plCurrency == null || premCurrency == null) {
            return result;
        }
        if (plCurrency.getPkValue().equals(premCurrency.getPkValue())) {
            result.put("premium_pl_fq", "");
            result.put("premium_pl_exrate", BigDecimal.ZERO);
            result.put("premium_pl", BigDecimal.ZERO);
            return result;
        }
        DynamicObject priceRule = tradebill.getDynamicObject("pricerule");
        DynamicObject forexQuote = priceRule == null ? null : priceRule.getDynamicObject("forexquote");
        String pair = plCurrency.getString("number") + "/" + premCurrency.getString("number");
        ForexQuoteInfo info = forexQuote == null ? null
                : MarketDataServiceHelper.getForexQuoteInfoWithoutThrow(forexQuote.getLong("id"), pair, (Date) bill.get("bizdate"), null);
        if (info == null || info.getFxquote() == null) {
            result.put("premium_pl_fq", "");
            result.put("premium_pl_exrate", BigDecimal.ZERO);
            result.put("premium_pl", BigDecimal.ZERO);
            return result;
        }
        BigDecimal rate = pair.equals(info.getFxquote()) ? info.getSellPrice() : info.getBuyPrice();
        result.put("premium_pl_fq", info.getFxquote());
        result.put("premium_pl_exrate", rate);
        result.put("premium_pl", BusinessBillHelper.premiumInPlCurrency(tradebill.getBigDecimal("premium"), rate, info.getFxquote(),
                plCurrency, premCurrency));
        return result;
    }

    /**
     * The premium's share of the bill's amount (premium x bizamt1 / trade amount), in the P&L currency,
     * paid (negative) for a bought option and received for a sold one.
     */
    private static BigDecimal premiumShare(DynamicObject tradebill, DynamicObject bill, Map<String, Object> premiumPl) {
        DynamicObject plCurrency = bill.getDynamicObject("plcurrency");
        boolean converted = !plCurrency.getPkValue().equals(tradebill.getDynamicObject("premiumcurrency").getPkValue());
        BigDecimal premium = converted ? (BigDecimal) premiumPl.get("premium_pl") : tradebill.getBigDecimal("premium");
        BigDecimal amount = tradebill.getBigDecimal("amount");
        BigDecimal share = amount.signum() == 0 ? BigDecimal.ZERO
                : premium.multiply(bill.getBigDecimal("bizamt1")).divide(amount, 10, RoundingMode.HALF_UP);
        return TradeDirectionEnum.buy.getValue().equals(tradebill.getString("tradedirect")) ? share.negate() : share;
    }
}
