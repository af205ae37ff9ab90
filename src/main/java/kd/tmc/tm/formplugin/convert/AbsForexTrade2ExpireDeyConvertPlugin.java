/*
 * Shared helpers for conversion plugins that build an expiry-delivery business bill from a forex
 * trade and one of its delivery records. validate rejects a date that has no matching delivery
 * records, and set copies the remaining amount, rate and dates onto the target bill and marks its
 * P&L as confirmed. queryLocalCurrency resolves the bill org's local currency, which
 * setBaseInfo_PL and setVoucherPl take as an argument. Both of those convert amounts into local
 * currency using the forex quote referenced by the trade's price rule. Each quote lookup returns a
 * quote string whose first currency decides whether the amount is multiplied by the buy price or
 * divided by the sell price.
 */
package kd.tmc.tm.formplugin.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.PlConfirmStatusEnum;

public abstract class AbsForexTrade2ExpireDeyConvertPlugin extends AbstractConvertPlugIn {

    /**
     * Fills the business bill from the trade bill and the delivery record.
     *
     * @param bizBill   target business bill
     * @param tradeBill source trade bill
     * @param bizRecord delivery record
     * @param bizDate   business date
     */
    protected void set(DynamicObject bizBill, DynamicObject tradeBill, DynamicObject bizRecord, Date bizDate) {

        // The remaining amount and rate come from the delivery record, while the rounding
        // precision for the second amount comes from the trade's sell currency.
        BigDecimal restAmt = bizRecord.getBigDecimal("restAmt");
        BigDecimal exRate = bizRecord.getBigDecimal("exRate");
        String fxQuote = tradeBill.getString("fxquote");
        DynamicObject leftCurrency = tradeBill.getDynamicObject("currency");
        DynamicObject rightCurrency = tradeBill.getDynamicObject("sellcurrency");
        int amtPrecision = rightCurrency.getInt("amtPrecision");

        String currencyNumber = leftCurrency.getString("number");
        BigDecimal bizAmt2;
        // When the quote string starts with the left currency, the amount is multiplied by the
        // rate: quote "USD/CNY" with left currency USD, 1000 × 7.1 at precision 2 gives 7100.00.
        // Otherwise it is divided: left USD with quote "EUR/USD" gives 1000 / 1.25 = 800.00.
        if (fxQuote.startsWith(currencyNumber)) {// quote based on the left currency
            bizAmt2 = restAmt.multiply(exRate).setScale(amtPrecision, RoundingMode.HALF_UP);// amount * rate
        } else {
            // An empty rate gives a zero second amount instead of dividing by zero, which would
            // throw ArithmeticException in BigDecimal.divide.
            if (EmptyUtil.isEmpty(exRate)) {
                bizAmt2 = BigDecimal.ZERO;
            } else {
                bizAmt2 = restAmt.divide(exRate, amtPrecision, RoundingMode.HALF_UP);// amount / rate
            }
        }
        // The first amount is the unrounded remaining amount as read from the record.
        bizBill.set("bizamt1", restAmt);
        bizBill.set("bizamt2", bizAmt2);
        bizBill.set("bizdate", bizDate);
        bizBill.set("paycurrency", tradeBill.get("sell_currency"));
        bizBill.set("reccurrency", tradeBill.get("buy_currency"));
        bizBill.set("fq", tradeBill.get("fxquote"));
        bizBill.set("deliverydate", bizDate);
        bizBill.set("bizrecordid", bizRecord.get("id"));
        // The _src fields keep the record values this bill was built from: the remaining amount,
        // rate, date and end date.
        bizBill.set("restamt_src", restAmt);
        bizBill.set("exrate_src", exRate);
        bizBill.set("date_src", bizDate);
        bizBill.set("enddate_src", bizRecord.get("endDate"));
        // Bills built here always start with P&L confirmation on and status Confirmed.
        bizBill.set("isplconfirm", true);
        bizBill.set("plconfirmstatus", PlConfirmStatusEnum.Confirmed.getValue());

    }

    /**
     * Fills the base quote, base rate and base P&L amount only when the P&L currency differs from
     * the local currency; when they are the same, these fields are left untouched. A missing price
     * rule throws a business exception before any lookup.
     */
    protected void setBaseInfo_PL(Date currentDate, DynamicObject bizBill, DynamicObject tradeBill,
                                  DynamicObject plCurrency, DynamicObject localCurrency, BigDecimal pl) {
        long localCurrencyId = localCurrency.getLong("id");
        if (plCurrency.getLong("id") != localCurrencyId) {
            // converting P&L into local currency requires a price rule
            if (tradeBill.getDynamicObject("pricerule") == null) {
                throw new KDBizException(ResManager.loadKDString("\u4ea4\u6613%s\u672a\u8bbe\u7f6e\u5b9a\u4ef7\u89c4\u5219\uff0c\u8bf7\u68c0\u67e5\u3002",
                        "BizBillEdit_3", "tmc-tm-formplugin", new Object[]{tradeBill.getString("billno")}));
            }
            // The pair is requested as local/P&L, for example "CNY/USD"; the direction check below
            // handles a quote returned in either order.
            String pair = localCurrency.getString("number") + "/" + plCurrency.getString("number");
            Long priceRuleId = tradeBill.getDynamicObject("pricerule").getLong("id");

            // The trade's price rule is queried again by id to read the id of its forex quote.
            DynamicObject priceRule = QueryServiceHelper.queryOne("md_pricerule", "forexQuote.id",
                    new QFilter[]{new QFilter("id", "=", priceRuleId)});
            ForexQuoteInfo fqInfo = MarketDataServiceHelper.getForexQuoteInfo(priceRule.getLong("forexQuote.id"), pair, currentDate, null);
            bizBill.set("basefq", fqInfo.getFxquote());
            int amtPrecision = localCurrency.getInt("amtPrecision");
            BigDecimal baseExRate;
            BigDecimal baseAmt;
            // If the P&L currency leads the returned quote, the P&L is multiplied by the buy
            // price: 100 USD with "USD/CNY" at 7.1 gives 710.00. Otherwise it is divided by the
            // sell price and rounded half-up to local precision.
            if (plCurrency.getString("number").equals(fqInfo.getFxquote().split("/")[0])){
                baseExRate = fqInfo.getBuyPrice();
                baseAmt = pl.multiply(baseExRate).setScale(amtPrecision, RoundingMode.HALF_UP);// amount * rate
            } else {
                baseExRate = fqInfo.getSellPrice();
                baseAmt = pl.divide(baseExRate, amtPrecision, RoundingMode.HALF_UP);// amount / rate
            }
            bizBill.set("baseexrate", baseExRate);
            bizBill.set("baseplamt", baseAmt);
        }
    }


    /**
     * Sets the voucher P&L in local currency.
     */
    protected  void setVoucherPl(Date bizDate, DynamicObject bizBill, DynamicObject tradeBill, DynamicObject localCurrency) {
        DynamicObject buyCurrency;
        DynamicObject sellCurrency;
        BigDecimal buyAmt;
        BigDecimal sellAmt;
        // For the expiredey_f operation the trade's sell side is treated as the bought side and
        // the buy side as the sold side; any other operation keeps the trade's own sides.
        if (BizOperateEnum.expiredey_f.getValue().equals(bizBill.get("operate"))) {
            buyCurrency = tradeBill.getDynamicObject("sell_currency");
            sellCurrency = tradeBill.getDynamicObject("buy_currency");
            buyAmt = tradeBill.getBigDecimal("sell_amount");
            sellAmt = tradeBill.getBigDecimal("buy_amount");
        } else {
            buyCurrency = tradeBill.getDynamicObject("buy_currency");
            sellCurrency = tradeBill.getDynamicObject("sell_currency");
            buyAmt = tradeBill.getBigDecimal("buy_amount");
            sellAmt = tradeBill.getBigDecimal("sell_amount");
        }
        // Each leg is first rounded to its own currency's precision, and only then converted and
        // rounded again to local precision.
        int buyAmtPrecision = buyCurrency.getInt("amtPrecision");
        buyAmt = buyAmt.setScale(buyAmtPrecision, RoundingMode.HALF_UP);
        int sellAmtPrecision = sellCurrency.getInt("amtPrecision");
        sellAmt = sellAmt.setScale(sellAmtPrecision, RoundingMode.HALF_UP);

        String buyCurrencyNumber = buyCurrency.getString("number");
        String sellCurrencyNumber = sellCurrency.getString("number");
        int amtPrecision = localCurrency.getInt("amtPrecision");
        DynamicObject priceRule = tradeBill.getDynamicObject("pricerule");

        // Each leg looks up its own pair against the local currency on the business date, using
        // the same forex quote id from the price rule.
        ForexQuoteInfo buyCurFqInfo = MarketDataServiceHelper.getForexQuoteInfo(priceRule.getLong("forexQuote.id"),
                buyCurrencyNumber + "/" + localCurrency.getString("number"), bizDate, null);
        String buyCurFxQuote = buyCurFqInfo.getFxquote();
        BigDecimal buyExRate;
        BigDecimal buyExAmt;
        // This is the same direction rule as in setBaseInfo_PL: multiply by the buy price when the
        // leg currency leads the quote, otherwise divide by the sell price.
        if (buyCurrencyNumber.equals(buyCurFxQuote.split("/")[0])) {
            buyExRate = buyCurFqInfo.getBuyPrice();
            buyExAmt = buyAmt.multiply(buyExRate).setScale(amtPrecision, RoundingMode.HALF_UP);// amount * rate
        } else {
            buyExRate = buyCurFqInfo.getSellPrice();
            buyExAmt = buyAmt.divide(buyExRate, amtPrecision, RoundingMode.HALF_UP);// amount / rate
        }

        ForexQuoteInfo sellCurFqInfo = MarketDataServiceHelper.getForexQuoteInfo(priceRule.getLong("forexQuote.id"),
                sellCurrencyNumber + "/" + localCurrency.getString("number"), bizDate, null);
        String sellCurFxQuote = sellCurFqInfo.getFxquote();
        BigDecimal sellExRate;
        BigDecimal sellExAmt;
        if (sellCurrencyNumber.equals(sellCurFxQuote.split("/")[0])) {
            sellExRate = sellCurFqInfo.getBuyPrice();
            sellExAmt = sellAmt.multiply(sellExRate).setScale(amtPrecision, RoundingMode.HALF_UP);// amount * rate
        } else {
            sellExRate = sellCurFqInfo.getSellPrice();
            sellExAmt = sellAmt.divide(sellExRate, amtPrecision, RoundingMode.HALF_UP);// amount / rate
        }

        bizBill.set("buy_local_fq", buyCurFxQuote);
        bizBill.set("buy_local_exrate", buyExRate);
        bizBill.set("sell_local_fq", sellCurFxQuote);
        bizBill.set("sell_local_exrate", sellExRate);
        // Voucher P&L is the bought leg's local value minus the sold leg's local value; for
        // example 7100.00 − 7000.00 gives 100.00.
        bizBill.set("voucher_pl", buyExAmt.subtract(sellExAmt));
    }

    protected DynamicObject queryLocalCurrency(DynamicObject bizBill) {
        // Reads the accounting info of the bill's org; the local currency id is stored under the
        // "baseCurrencyID" key.
        Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(bizBill.getDynamicObject("org").getLong("id"));
        Long localCurrencyId = result.get("baseCurrencyID");// local currency id
        // With no local currency id, the conversion stops with a business exception before any
        // currency is loaded.
        if (EmptyUtil.isEmpty(localCurrencyId)) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u8bbe\u7f6e\u5f53\u524d\u4ea4\u6613\u4e3b\u4f53\u7684\u6838\u7b97\u7ec4\u7ec7\u672c\u4f4d\u5e01\u3002",
                    "BizBillEdit_2", "tmc-tm-formplugin", new Object[0]));
        }
        return TmcDataServiceHelper.loadSingleFromCache(localCurrencyId, "bd_currency");
    }

    protected void validate(Date currentDate, DynamicObject tradeBill, DynamicObjectCollection bizRecordCol) {
        // A null or empty record collection means the date matched no delivery record of the
        // trade; the thrown message shows the date as yyyy-MM-dd and the trade's bill number.
        if (EmptyUtil.isEmpty(bizRecordCol)) {
            throw new KDBizException(ResManager.loadKDString("%1$s\u65e5\u975e\u201c%2$s\u201d\u7684\u4ea4\u5272\u65e5\u6216\u4e0d\u5728\u4ea4\u5272\u65e5\u533a\u95f4\u5185\u3002",
                    "AbsForexTrade2ExpireDeyConvertPlugin_0", "tmc-tm-formplugin",
                    new Object[]{DateUtils.formatString(currentDate, "yyyy-MM-dd"), tradeBill.get("billno")}));
        }
    }

}
