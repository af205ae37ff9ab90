/*
 * Turns a settled business bill into a foreign exchange bill during a bill conversion, filling in
 * amounts, currencies, rates and local amounts. beforeGetSourceData rejects any conversion whose
 * option does not carry the call_by_settle variable. afterFieldMapping then takes each target
 * exchange bill, reloads its source business bill with the fields from getSelector, and passes
 * both to setValue. setValue decides the buy/sell sides and chooses exchange rates and quotation
 * directions. setLocAmt then derives local amounts, and the difference between them becomes the
 * exchange gain or loss. setSource runs last, so an overriding subclass sees the filled values.
 */
package kd.tmc.tm.formplugin.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.enums.OptionsTradeTypeEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.ExRateCalMethodEnum;
import kd.tmc.tm.common.enums.ExRateTypeEnum;
import kd.tmc.tm.common.enums.ExchangeBillTypeEnum;
import kd.tmc.tm.common.enums.ForexSwapsTypeEnum;

import org.apache.commons.lang.StringUtils;

public class BizBill2ExchangeBillConvertPlugin extends AbstractConvertPlugIn {

    /* 返回需要的字段 */
    private List<String> getSelector(){
        // Source-bill properties joined with commas into the selector that afterFieldMapping
        // passes to loadSingle; setValue reads bizBill fields such as bizamt1, execexrate,
        // exratecalmtd and spotrate_dey, and all of them are in this list.
        List<String> fields = new ArrayList<>(20);
        fields.add("id");
        fields.add("billno");
        fields.add("settleamount");
        fields.add("settlecurrency");
        fields.add("operate");//业务操作
        fields.add("cashflow");//现金流
        fields.add("tradebill");//外汇交易单
        fields.add("isrollsettle");//展期结算
        fields.add("cfpayamount");//现金流付款金额
        fields.add("bizamt1");//结算金额1
        fields.add("bizamt2");//结算金额2
        fields.add("deliverydate");//交割日期
        fields.add("plcurrency");//损益币种
        fields.add("plamt");//损益本位币
        fields.add("plsettledate");//损益结算日
        fields.add("protecttype");//交易品种
        fields.add("paycurrency");//付款货币
        fields.add("cashflow_pay");//付款现金流编码
        fields.add("cashflow_rec");//收款现金流编码
        fields.add("basecurrency");//本位币
        fields.add("execexrate");//执行汇率
        fields.add("sell_local_fq");//卖出本币折算本位币折算方式
        fields.add("buy_local_fq");//买入本币折算本位币折算方式
        fields.add("buy_local_exrate");//买入本币折算汇率
        fields.add("sell_local_exrate");//卖出本币折算汇率
        fields.add("voucher_pl");//损益凭证
        fields.add("fq");//报价方式
        fields.add("bizdate");//业务日期
        fields.add("exratecalmtd");//远期折算汇率计算方式----欧元换算，实到日折算汇率
        fields.add("spotrate_dey");//即期汇率----欧元换算，实到日折算即期汇率
        return fields;
    }

    @Override
    public void beforeGetSourceData(BeforeGetSourceDataEventArgs e) {
        // Conversion goes ahead only when an option exists and carries the call_by_settle
        // variable; a missing option or a missing variable throws, so this converter cannot run
        // from a manual push.
        if(EmptyUtil.isNoEmpty(getOption()) && getOption().containsVariable("call_by_settle")){
            return;
        }else{
            throw new KDBizException(ResManager.loadKDString("只能通过结算生成外汇兑换单。", "BizBillEdit_4", "tmc-tm-formplugin", new Object[0]));
        }
    }


    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e){
        String descEntity = getTgtMainType().getName();//获取目标实体名
        // Only target entities of the target main type are processed, each one being a single
        // exchange bill under construction.
        ExtendedDataEntity[] targetExtDataEntitySet = e.getTargetExtDataEntitySet().FindByEntityKey(descEntity);
        for (ExtendedDataEntity dataEntity : targetExtDataEntitySet) {
            DynamicObject exchangeBill = dataEntity.getDataEntity();
            // The source id is taken from the first source row, so each exchange bill is paired
            // with exactly one business bill.
            List<DynamicObject> srcRows = (List<DynamicObject>) dataEntity.getValue("ConvertSource");
            Object srcId = ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcRows.get(0));
            DynamicObject bizBill = TmcDataServiceHelper.loadSingle(srcId, getSrcMainType().getName(), StringUtils.join(getSelector(), ","));
            // setValue runs before setSource, so a subclass overriding setSource can read the
            // amounts and rates already written to the exchange bill.
            setValue(exchangeBill, bizBill);
            setSource(exchangeBill,bizBill);

        }
    }

    /* 设置来源单据信息，子类可覆盖 */
    protected void setSource(DynamicObject exchangeBill, DynamicObject bizBill){
    }

    private void setValue(DynamicObject exchangeBill,  DynamicObject bizBill) {
        String operate = bizBill.getString("operate");
        // valueOf matches the constant name, so an operate value that is not a BizOperateEnum
        // constant name throws IllegalArgumentException.
        BizOperateEnum bizOp = BizOperateEnum.valueOf(operate);
        DynamicObject tradeBill = bizBill.getDynamicObject("tradebill");
        // Only delivery, expiry, interest or capital payment and exercise operations fill the
        // bill; any other operation leaves the target with just its mapped fields.
        switch (bizOp) {
            case bdelivery:
            case bdelivery_n:
            case bdelivery_f:
            case expiredey:
            case expiredey_f:
            case expiredey_n:
            case interestpay:
            case capitalpay:
            case exercise:
                setValue(exchangeBill,  bizBill, tradeBill);
                break;
            default:
                break;
        }
    }

    /**
     * 具体值
     */
    private void setValue(DynamicObject exchangeBill,  DynamicObject bizBill, DynamicObject tradeBill) {
        exchangeBill.set("bizdate", TcDateUtils.getCurrentDate());
        // The exchange bill's business date is today, while its rate date follows the business
        // bill's own business date.
        exchangeBill.set("exratedate", bizBill.get("bizdate"));// 汇率日期
        DynamicObject protectType = tradeBill.getDynamicObject("protecttype");
        String fxquote = tradeBill.getString("fxquote");
        // When the trade bill carries no fxquote, getFxquote queries the product-specific entity;
        // it may still return the empty value unchanged.
        if (EmptyUtil.isEmpty(fxquote)) {//普通外汇交易单没有报价方式，通过业务单找交易单进行查询
            fxquote = getFxquote(tradeBill, fxquote);

        }
        String protectId = protectType.getString("id");
        String op = bizBill.getString("operate");
        // Non-SWAP products decide buy and sell sides from a direction flag; when flag stays true,
        // bizamt1 is the buy amount in the trade currency and bizamt2 the sell amount in
        // sellcurrency.
        if (!ProductTypeEnum.SWAP.getId().equals(protectId)) {
            boolean flag = true;
            String tradeType = tradeBill.getString("tradetype");// 该字段是期权特有的“交易类型”字段，其值为看涨（call）、看跌（put），普通外汇交易单如远期等此字段无值。
            String dir = tradeBill.getString("tradedirect");

            if (ProductTypeEnum.FOREXOPTION.getId().equals(protectId)) {
                // For forex options the sides flip when a call was sold or a put was bought, so
                // the buy side becomes bizamt2 in sellcurrency.
                if ((OptionsTradeTypeEnum.call.getValue().equals(tradeType) && TradeDirectionEnum.sell.getValue().equals(dir))
                        || (OptionsTradeTypeEnum.put.getValue().equals(tradeType) && TradeDirectionEnum.buy.getValue().equals(dir))) {
                    flag = false;
                }
            }else{
                // For other products, "_f" in the operation marks a far leg: a sell on a leg
                // without "_f" or a buy on a far leg flips the sides. For example, expiredey_f
                // with direction buy finds "_f" at index 9, so flag becomes false.
                if ((op.indexOf("_f") < 0 && "sell".equals(dir))
                        || (op.indexOf("_f") > 0 && "buy".equals(dir))) {
                    flag = false;
                }
            }
            if (flag) {
                // 买入为bizamt1
                exchangeBill.set("buyamount", bizBill.getBigDecimal("bizamt1"));
                exchangeBill.set("sellamount", bizBill.getBigDecimal("bizamt2"));
                exchangeBill.set("buyingcurrency", tradeBill.getDynamicObject("currency"));
                exchangeBill.set("sellingcurrency", tradeBill.getDynamicObject("sellcurrency"));
            } else {
                exchangeBill.set("buyamount", bizBill.getBigDecimal("bizamt2"));
                exchangeBill.set("sellamount", bizBill.getBigDecimal("bizamt1"));
                exchangeBill.set("buyingcurrency", tradeBill.getDynamicObject("sellcurrency"));
                exchangeBill.set("sellingcurrency", tradeBill.getDynamicObject("currency"));
            }
            exchangeBill.set("exchangedate", bizBill.get("deliverydate"));

        } else {
            // 互换特殊
            exchangeBill.set("buyamount", bizBill.getBigDecimal("bizamt2"));
            exchangeBill.set("sellamount", bizBill.getBigDecimal("bizamt1"));
            exchangeBill.set("buyingcurrency", tradeBill.getDynamicObject("reccurrency"));
            exchangeBill.set("sellingcurrency", tradeBill.getDynamicObject("currency"));
            exchangeBill.set("exchangedate", bizBill.get("plsettledate"));
        }
        //按币种的金额精度处理买入、卖出金额
        DynamicObject buyCurrency = exchangeBill.getDynamicObject("buyingcurrency");
        int buyAmtPrecision = buyCurrency.getInt("amtprecision");
        BigDecimal buyamount = exchangeBill.getBigDecimal("buyamount");
        // Amounts are rounded half-up to each currency's own amtprecision; with a precision of 2,
        // a buy amount of 1234.565 becomes 1234.57.
        buyamount=buyamount.setScale(buyAmtPrecision, BigDecimal.ROUND_HALF_UP);

        DynamicObject sellCurrency = exchangeBill.getDynamicObject("sellingcurrency");
        int sellAmtPrecision = sellCurrency.getInt("amtprecision");

        BigDecimal sellamount = exchangeBill.getBigDecimal("sellamount");
        sellamount=sellamount.setScale(sellAmtPrecision,BigDecimal.ROUND_HALF_UP);

        exchangeBill.set("buyingcurrency",buyCurrency);
        exchangeBill.set("sellingcurrency",sellCurrency);
        // Rounded amounts are written back before setLocAmt runs, so local amounts and the gain or
        // loss are computed from the rounded figures.
        exchangeBill.set("buyamount", buyamount);
        exchangeBill.set("sellamount", sellamount);

        // 基础属性
        DynamicObject baseCurrency = bizBill.getDynamicObject("basecurrency");
        // Without a base currency on the business bill, the trade bill org's accounting base
        // currency is used; if the org has none, conversion stops with an error asking to set it.
        if (baseCurrency == null) {
            Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(tradeBill.getDynamicObject("org").getLong("id"));
            Long baseCurrencyId = result.get("baseCurrencyID");
            if (EmptyUtil.isEmpty(baseCurrencyId)) {
                 throw new KDBizException(ResManager.loadKDString("请设置当前交易主体的核算组织本位币。", "BizBillEdit_2", "tmc-tm-formplugin", new Object[0]));
            }
            baseCurrency = TmcDataServiceHelper.loadSingleFromCache(baseCurrencyId, "bd_currency");
        }

        // Three cases follow: base currency on the buy side, base currency on the sell side, or
        // neither. Each case sets biztype, both rates and both quotation directions differently.
        if (baseCurrency.getLong("id") == buyCurrency.getLong("id")
                || baseCurrency.getLong("id") == sellCurrency.getLong("id")) {
            if (baseCurrency.getLong("id") == buyCurrency.getLong("id")) {
                // 外汇交易单买入金额为本位币，外汇兑换单为“结汇清算单”
                exchangeBill.set("biztype", ExchangeBillTypeEnum.EXCHANGESETTLEMENTBILL.getValue());
                // The buy side is the base currency, so its rate is 1. The sell rate is spotrate
                // for the near leg of a spot-to-spot or spot-to-forward swap and forwrate for the
                // far leg of a spot-to-spot swap. It is spotrate for spot expiry and the executed
                // rate in every other case.
                exchangeBill.set("buyingexchangerate", BigDecimal.ONE);

                if (ProductTypeEnum.FOREXSWAPS.getId().equals(protectId) && (
                        ForexSwapsTypeEnum.SPOTTOSPOT.getValue().equals(tradeBill.getString("swaptype")) ||
                                ForexSwapsTypeEnum.SPOTTOFWD.getValue().equals(tradeBill.getString("swaptype")))
                        && BizOperateEnum.expiredey_n.getValue().equals(op)){
                    exchangeBill.set("sellingexchangerate", tradeBill.get("spotrate"));
                }
                else  if (ProductTypeEnum.FOREXSWAPS.getId().equals(protectId)  && ForexSwapsTypeEnum.SPOTTOSPOT.getValue().equals(tradeBill.getString("swaptype"))
                         && BizOperateEnum.expiredey_f.getValue().equals(op)){
                    exchangeBill.set("sellingexchangerate", tradeBill.get("forwrate"));
                }
                else if (ProductTypeEnum.FOREXSPOT.getId().equals(protectId) && BizOperateEnum.expiredey.getValue().equals(op)) {
                    exchangeBill.set("sellingexchangerate", tradeBill.get("spotrate"));
                }
                else{
                    exchangeBill.set("sellingexchangerate", bizBill.get("execexrate"));
                }

                exchangeBill.set("quotation", ExRateTypeEnum.direct.getValue());
                String sellCurrencyNumber = sellCurrency.getString("number");
                // The sell quotation is direct when the sell currency number equals the part of
                // fxquote before "/", and indirect otherwise.
                if (sellCurrencyNumber.equals(fxquote.split("/")[0])) {
                    exchangeBill.set("salequotation", ExRateTypeEnum.direct.getValue());
                } else {
                    exchangeBill.set("salequotation", ExRateTypeEnum.indirect.getValue());
                }
            } else {
                // 外汇交易单卖出金额为本位币，外汇兑换单为“购汇付款单”
                exchangeBill.set("biztype", ExchangeBillTypeEnum.EXCHANGPAYEBILL.getValue());
                // Mirror of the settlement case: the sell side is the base currency with rate 1,
                // and the buy rate is picked by product, swap type and operation.
                exchangeBill.set("sellingexchangerate", BigDecimal.ONE);

                if (ProductTypeEnum.FOREXSWAPS.getId().equals(protectId) && (
                        ForexSwapsTypeEnum.SPOTTOSPOT.getValue().equals(tradeBill.getString("swaptype")) ||
                                ForexSwapsTypeEnum.SPOTTOFWD.getValue().equals(tradeBill.getString("swaptype")))
                        && BizOperateEnum.expiredey_n.getValue().equals(op)){
                    exchangeBill.set("buyingexchangerate", tradeBill.get("spotrate"));
                }
                else  if (ProductTypeEnum.FOREXSWAPS.getId().equals(protectId)  && ForexSwapsTypeEnum.SPOTTOSPOT.getValue().equals(tradeBill.getString("swaptype"))
                        && BizOperateEnum.expiredey_f.getValue().equals(op)){
                    exchangeBill.set("buyingexchangerate", tradeBill.get("forwrate"));
                }
                else if (ProductTypeEnum.FOREXSPOT.getId().equals(protectId) && BizOperateEnum.expiredey.getValue().equals(op)) {
                    exchangeBill.set("buyingexchangerate", tradeBill.get("spotrate"));
                }
                //交割且“远期折算汇率计算方式”为实到日折算汇率时，取实到日即期汇率
                else if(((ProductTypeEnum.FOREXFORWARD.getId().equals(protectId) && BizOperateEnum.bdelivery.getValue().equals(op))
                        ||( ProductTypeEnum.FOREXSWAPS.getId().equals(protectId) &&( BizOperateEnum.bdelivery_n.getValue().equals(op)||BizOperateEnum.bdelivery_f.getValue().equals(op)) ))
                        && ExRateCalMethodEnum.Rate.getValue().equals(bizBill.get("exratecalmtd"))
                ){
                    exchangeBill.set("buyingexchangerate", bizBill.get("spotrate_dey"));
                }
                else{
                    exchangeBill.set("buyingexchangerate", bizBill.get("execexrate"));
                }
                exchangeBill.set("salequotation", ExRateTypeEnum.direct.getValue());
                String buyCurrencyNumber = buyCurrency.getString("number");
                // The buy quotation is direct when the buy currency number matches the part of
                // fxquote before "/", and indirect otherwise.
                if (buyCurrencyNumber.equals(fxquote.split("/")[0])) {
                    exchangeBill.set("quotation", ExRateTypeEnum.direct.getValue());
                } else {
                    exchangeBill.set("quotation", ExRateTypeEnum.indirect.getValue());
                }
            }
        } else {
            // 其它
            exchangeBill.set("biztype", ExchangeBillTypeEnum.EXCHANGEBILL.getValue());
            // When neither side is the base currency, both sides convert to base currency with
            // their own local rates. Each quotation direction compares the currency number with
            // the first part of its own local quotation string, buy_local_fq or sell_local_fq.
            exchangeBill.set("buyingexchangerate", bizBill.get("buy_local_exrate"));
            exchangeBill.set("sellingexchangerate", bizBill.get("sell_local_exrate"));
			String buyCurrencyNumber = buyCurrency.getString("number");
			if (buyCurrencyNumber.equals(bizBill.getString("buy_local_fq").split("/")[0])) {

				exchangeBill.set("quotation", ExRateTypeEnum.direct.getValue());
			} else {
				exchangeBill.set("quotation", ExRateTypeEnum.indirect.getValue());
			}
			String sellCurrencyNumber = sellCurrency.getString("number");
			if (sellCurrencyNumber.equals(bizBill.getString("sell_local_fq").split("/")[0])) {
				exchangeBill.set("salequotation", ExRateTypeEnum.direct.getValue());
			} else {
				exchangeBill.set("salequotation", ExRateTypeEnum.indirect.getValue());
			}
        }

        setLocAmt(exchangeBill, baseCurrency, "quotation", "buyamount", "buyinglocalamount", "buyingexchangerate");
        setLocAmt(exchangeBill, baseCurrency, "salequotation", "sellamount", "sellinglocalamount", "sellingexchangerate");
        BigDecimal sellinglocalamount = exchangeBill.getBigDecimal("sellinglocalamount");
        BigDecimal buyinglocalamount = exchangeBill.getBigDecimal("buyinglocalamount");
        // Gain or loss is selling local amount minus buying local amount. For example, buying 7000
        // in base currency at rate 1 gives 7000 and selling 1000 at a multiplied rate of 7.1 gives
        // 7100, so the result is 100.
        exchangeBill.set("exchangegainorloss", sellinglocalamount.subtract(buyinglocalamount));
        exchangeBill.set("sourcebillnumber", bizBill.get("billno"));
        exchangeBill.set("sourcebillid", bizBill.get("id"));
        // Source reference fields link the exchange bill back to its business bill, with the
        // source type fixed to tm_businessbill.
        exchangeBill.set("sourcebilltype", "tm_businessbill");
    }

    /**
     *交易单报价方式通过业务单找交易单进行查询，普通外汇交易单例外
     * @param tradeBill 交易单
     * @param fxquote 报价方式
     * @return 查到时返回查询的报价方式，否则返回传入的报价方式
     */
    private String getFxquote(DynamicObject tradeBill, String fxquote) {
        long id  = tradeBill.getLong("id");
        QFilter qFilter = new QFilter("id", "=", id);
        DynamicObject productType = tradeBill.getDynamicObject("protecttype");
        if (productType!=null){
            // The product type is resolved from the protecttype number, and that enum names the
            // entity that stores fxquote for this kind of trade bill.
            ProductTypeEnum productTypeEnum  = ProductTypeEnum.getEnumByValue(productType.getString("number"));
            if (productTypeEnum!=null){
                String entity = productTypeEnum.getEntity();
                // Queries only the fxquote column of the record whose id matches the trade bill.
                // If the product type, its enum or the record is missing, the passed-in value is
                // returned unchanged.
                DynamicObject tradeBillDb = QueryServiceHelper.queryOne(entity, "fxquote", qFilter.toArray());
                if (tradeBillDb!=null){
                    fxquote =tradeBillDb.getString("fxquote");
                }
            }
        }
        return fxquote;
    }


    private void setLocAmt(DynamicObject tarBill, DynamicObject baseCurrency, String quotationName, String amtName,
                           String locAmtName, String exchangeRateName) {
        String quotation = tarBill.getString(quotationName);
        BigDecimal amt = tarBill.getBigDecimal(amtName);
        BigDecimal rate = tarBill.getBigDecimal(exchangeRateName);
        // When the quotation string is "0", the local amount is amount times rate, rounded half-up
        // to the base currency precision.
        if ("0".equals(quotation)) {
            tarBill.set(locAmtName,
                    amt.multiply(rate).setScale(baseCurrency.getInt("amtprecision"), RoundingMode.HALF_UP));
        } else if (!EmptyUtil.isEmpty(rate)){
            // 间接汇率法
            // 间接方式下，做除法
            tarBill.set(locAmtName,
                    amt.divide(rate, baseCurrency.getInt("amtprecision"), RoundingMode.HALF_UP));
        }
    }

}
