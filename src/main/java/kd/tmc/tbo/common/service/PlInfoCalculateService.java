package kd.tmc.tbo.common.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.ExRateDirEnum;
import kd.tmc.fbp.common.enums.PlCalcMethodEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.enums.UseExRateEnum;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tbo.common.helper.PlInfoCalculateHelper;
import kd.tmc.tm.common.enums.ForexSwapsTypeEnum;
import kd.tmc.tm.common.helper.RateSwapPlHelper;

/**
 * The server side of the operation "calculate" of tbo_plinfo: for the day of the option "updatedate"
 * (today without one) it writes each bill's history row (tbo_plinfo_history) with the floating P&L of
 * that day. A bill that already has the day's row is skipped: the answer's validate message lists the
 * bills whose row is already provisioned ("already_provision_bills") and the others
 * ("already_exist_bills"), as JSON; it is empty when every bill got its row.
 * <p>
 * The row copies the bill; forex legs and options take the day's market rate from the bill's quote,
 * rate agreements keep the bill's predicted rate, swaps value their legs' cash flows; the P&L is then
 * converted to the local currency at the day's rate, and the forex legs' booking P&L is worked out at the
 * day's rates of their currencies. Other trades keep the bill's P&L.
 */
public class PlInfoCalculateService implements BiFunction<DynamicObject[], OperateOption, OperationResult> {

    private static final String HISTORY = "tbo_plinfo_history";

    @Override
    public OperationResult apply(DynamicObject[] bills, OperateOption option) {
        String dateText = option.getVariableValue("updatedate", null);
        Date day = dateText == null ? DateUtils.getCurrentDate() : DateUtils.stringToDate(dateText, "yyyy-MM-dd");
        OperationResult result = new OperationResult();
        List<String> provisioned = new ArrayList<>();
        List<String> existing = new ArrayList<>();
        for (DynamicObject bill : bills) {
            DynamicObject row = QueryServiceHelper.queryOne(HISTORY, "id,provision",
                    new QFilter[]{new QFilter("plbill", "=", bill.getPkValue()), new QFilter("updatedate", "=", day)});
            if (row != null) {
                ("1".equals(row.getString("provision")) ? provisioned : existing).add(bill.getString("billno"));
                continue;
            }
            try {
                DynamicObject history = historyOf(bill, day);
                calculate(history);
                SaveServiceHelper.save(new DynamicObject[]{history});
                result.getSuccessPkIds().add(bill.getPkValue());
            } catch (KDBizException e) {
                result.setSuccess(false);
                result.getAllErrorInfo().add(new OperateErrorInfo(bill.getString("billno") + ": " + e.getMessage(), bill.getPkValue()));
            }
        }
        if (!provisioned.isEmpty() || !existing.isEmpty()) {
            JSONObject message = new JSONObject(true);
            if (!provisioned.isEmpty()) {
                message.put("already_provision_bills", provisioned);
            }
            if (!existing.isEmpty()) {
                message.put("already_exist_bills", existing);
            }
            result.getValidateResult().setMessage(message.toJSONString());
        }
        return result;
    }

    /** A new history row of the day holding the bill's values. */
    private static DynamicObject historyOf(DynamicObject bill, Date day) {
        DynamicObject history = BusinessDataServiceHelper.newDynamicObject(HISTORY);
        for (IDataEntityProperty p : history.getDataEntityType().getProperties()) {
            String name = p.getName();
            if (!(p instanceof EntryProp) && !"id".equals(name) && bill.containsProperty(name)) {
                history.set((DynamicProperty) p, bill.get(name));
            }
        }
        history.set("plbill", bill.getPkValue());
        history.set("billno", bill.getString("billno") + "-" + DateUtils.formatString(day, "yyyyMMdd"));
        history.set("updatedate", day);
        return history;
    }

    /** The floating P&L of the row's day, then its local amount. */
    private static void calculate(DynamicObject history) {
        DynamicObject tradeBill = history.getDynamicObject("tradebill");
        DynamicObject tradeType = history.getDynamicObject("tradetype");
        String number = tradeType == null ? "" : tradeType.getString("number");
        if (ProductTypeEnum.FOREXFORWARD.getValue().equals(number) || ProductTypeEnum.FOREXSWAPS.getValue().equals(number) && isForwardLeg(history, tradeBill)) {
            if (setReferExRate(history, tradeBill, false)) {
                put(history, PlInfoCalculateHelper.calFloatPlAmt_Forex(history, tradeBill, true, null));
                setVoucherPl(history, tradeBill, false);
            }
        } else if (ProductTypeEnum.FOREXOPTION.getValue().equals(number)) {
            if (PlCalcMethodEnum.EXCHANGE_RATE_NETTING.getValue().equals(history.getString("plcalcmethod"))) {
                if (setReferExRate(history, tradeBill, true)) {
                    put(history, PlInfoCalculateHelper.calFloatPl_ForexOption_byExRate(history, tradeBill, true, null));
                    setVoucherPl(history, tradeBill, true);
                }
            } else if (PlCalcMethodEnum.CURRENT_VALUE_NETTING.getValue().equals(history.getString("plcalcmethod"))) {
                history.set("floatplamt", PlInfoCalculateHelper.calFloatPl_ForexOption_byReferPremium(history, tradeBill, true));
            }
        } else if (ProductTypeEnum.FORWRATEAGREE.getValue().equals(number)) {
            history.set("floatplamt", PlInfoCalculateHelper.calFloatPlAmt_ForwRateAgree(history, (Long) tradeBill.getPkValue()));
        } else if (ProductTypeEnum.SWAP.getValue().equals(number)) {
            DynamicObject swap = BusinessDataServiceHelper.loadSingle(tradeBill.getPkValue(), "tm_rateswap");
            BigDecimal pay = RateSwapPlHelper.calPayFloatPlAmt(history, swap);
            BigDecimal rec = RateSwapPlHelper.calRecFloatPlAmt(history, swap);
            history.set("payfloatplamt", pay);
            history.set("recfloatplamt", rec);
            history.set("floatplamt", pay.add(rec));
        }
        setLocalAmount(history);
    }

    /** Whether a forex swap's leg settles forward (forward-forward, or the far leg of spot-forward). */
    private static boolean isForwardLeg(DynamicObject history, DynamicObject tradeBill) {
        String swapType = tradeBill.getString("swaptype");
        return ForexSwapsTypeEnum.FWDTOFWD.getValue().equals(swapType)
                || ForexSwapsTypeEnum.SPOTTOFWD.getValue().equals(swapType) && "isfar".equals(history.getString("swapdir"));
    }

    /**
     * The day's market rate of the trade's pair from the row's quote, by the org's parameters: the forward
     * quote for the settle date when the org values deals at forward rates; the middle price, or the buy or
     * sell price by direction. False when the row names no quote.
     */
    private static boolean setReferExRate(DynamicObject history, DynamicObject tradeBill, boolean option) {
        DynamicObject forexQuote = history.getDynamicObject("forexquote");
        if (forexQuote == null) {
            return false;
        }
        long orgId = tradeBill.getDynamicObject("org").getLong("id");
        String exRateDir = TmcParameterHelper.getAppStringParameter(TmcAppEnum.TM.getId(), orgId, "exratedir");
        ForexQuoteInfo info = MarketDataServiceHelper.getForexQuoteInfo(forexQuote.getLong("id"), tradeBill.getString("pair"),
                history.getDate("updatedate"), settleDate(history, tradeBill, option));
        BigDecimal rate = !ExRateDirEnum.BUY_OR_SELL_PRICE.getValue().equals(exRateDir) ? info.getMiddleprice()
                : option ? PlInfoCalculateHelper.getReferExRate_ForexOptions(info, tradeBill)
                : PlInfoCalculateHelper.getReferExRate(info, tradeBill, history);
        history.set("issuedate", info.getIssuetime());
        history.set("fxquotetype", info.getFxquote());
        history.set("referexrate", rate);
        return true;
    }

    /** The settle date of the quotes when the org values deals at forward rates, else null (the spot quote). */
    private static Date settleDate(DynamicObject history, DynamicObject tradeBill, boolean option) {
        String useExRate = TmcParameterHelper.getAppStringParameter(TmcAppEnum.TM.getId(), tradeBill.getDynamicObject("org").getLong("id"), "useexrate");
        return !UseExRateEnum.FORWARD.getValue().equals(useExRate) ? null
                : option ? tradeBill.getDate("adjustsettledate") : PlInfoCalculateHelper.getDeyDateForReferExRate(history);
    }

    /**
     * The booking P&L of the day, as the P&L form works it out for a deliverable trade whose currencies are
     * both foreign: the bought and the sold currency each at the day's quote against the local currency
     * (the buy or sell price by the side it is quoted on, or the middle price), the bought amount less the
     * sold one in the local currency. Other trades, or a quote without a rate, keep the bill's.
     */
    private static void setVoucherPl(DynamicObject history, DynamicObject tradeBill, boolean option) {
        DynamicObject local = history.getDynamicObject("localcurrency");
        DynamicObject buy = history.getDynamicObject("buycurrency");
        DynamicObject sell = history.getDynamicObject("sellcurrency");
        if (local == null || buy == null || sell == null || buy.getLong("id") == local.getLong("id")
                || sell.getLong("id") == local.getLong("id") || !"deliverable".equals(tradeBill.getString("deliveryway"))) {
            return;
        }
        Date settleDate = settleDate(history, tradeBill, option);
        boolean buyOrSell = ExRateDirEnum.BUY_OR_SELL_PRICE.getValue().equals(TmcParameterHelper.getAppStringParameter(
                TmcAppEnum.TM.getId(), tradeBill.getDynamicObject("org").getLong("id"), "exratedir"));
        BigDecimal buyAmt = localAmount(history, "buy", buy, local, settleDate, buyOrSell);
        BigDecimal sellAmt = localAmount(history, "sell", sell, local, settleDate, buyOrSell);
        if (buyAmt != null && sellAmt != null) {
            history.set("voucher_pl", buyAmt.subtract(sellAmt));
        }
    }

    /** One side's quote and rate against the local currency, written to the row; its amount in the local currency, or null without a rate. */
    private static BigDecimal localAmount(DynamicObject history, String side, DynamicObject currency, DynamicObject local, Date settleDate, boolean buyOrSell) {
        String number = currency.getString("number");
        ForexQuoteInfo info = MarketDataServiceHelper.getForexQuoteInfo(history.getDynamicObject("forexquote").getLong("id"),
                number + "/" + local.getString("number"), history.getDate("updatedate"), settleDate);
        boolean direct = number.equals(info.getFxquote().split("/")[0]);
        BigDecimal rate = !buyOrSell ? info.getMiddleprice() : direct ? info.getBuyPrice() : info.getSellPrice();
        history.set(side + "_local_fq", info.getFxquote());
        history.set(side + "_local_exrate", rate);
        BigDecimal amount = history.getBigDecimal(side + "amount");
        return rate == null || rate.signum() == 0 ? null : direct ? amount.multiply(rate) : amount.divide(rate, 10, RoundingMode.HALF_UP);
    }

    private static void put(DynamicObject history, Map<String, Object> result) {
        history.set("floatplamt", result.get("floatplamt"));
        history.set("spotexrate", result.get("spotexrate"));
    }

    /**
     * The P&L in the local currency, as the P&L form converts it: at the day's rate of the P&L currency
     * against the local one from the row's quote (multiplied when the P&L currency is quoted first,
     * divided otherwise); the P&L itself when the currencies are the same.
     */
    private static void setLocalAmount(DynamicObject history) {
        DynamicObject plCurrency = history.getDynamicObject("plcurrency");
        DynamicObject localCurrency = history.getDynamicObject("localcurrency");
        DynamicObject forexQuote = history.getDynamicObject("forexquote");
        BigDecimal floatPlAmt = history.getBigDecimal("floatplamt");
        if (plCurrency == null || localCurrency == null || plCurrency.getLong("id") == localCurrency.getLong("id")) {
            history.set("exrate_local", BigDecimal.ZERO);
            history.set("floatpllocalamt", floatPlAmt);
            return;
        }
        if (forexQuote == null) {
            return;
        }
        String plNumber = plCurrency.getString("number");
        ForexQuoteInfo info = MarketDataServiceHelper.getForexQuoteInfo(forexQuote.getLong("id"),
                plNumber + "/" + localCurrency.getString("number"), history.getDate("updatedate"), null);
        boolean direct = plNumber.equals(info.getFxquote().split("/")[0]);
        DynamicObject tradeBill = history.getDynamicObject("tradebill");
        String exRateDir = TmcParameterHelper.getAppStringParameter(TmcAppEnum.TM.getId(), tradeBill.getDynamicObject("org").getLong("id"), "exratedir");
        BigDecimal rate = ExRateDirEnum.MIDDLE_PRICE.getValue().equals(exRateDir) ? info.getMiddleprice()
                : direct ? info.getBuyPrice() : info.getSellPrice();
        history.set("fxquote_local", info.getFxquote());
        history.set("exrate_local", rate);
        history.set("floatpllocalamt", direct ? floatPlAmt.multiply(rate)
                : rate.signum() == 0 ? BigDecimal.ZERO : floatPlAmt.divide(rate, 10, RoundingMode.HALF_UP));
    }
}
