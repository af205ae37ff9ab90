/*
 * Completes and checks imported forex option rows on top of the spot import steps it inherits.
 * afterImportData runs the inherited validate and then the option date checks, and passes every
 * message to dealErrorMsgList. It then fills the derived fields and occupies credit. Order
 * matters: validate_option computes adjustsettledate, which the expiry-date default needs.
 * setValue_currency sets currency and sellcurrency before buildEntryBS copies them into the
 * entry_bs rows. buildEntryBS writes row 0's amount before calAmountBS(0) derives row 1, using the
 * fxquote filled by dealForexQuoteInfo.
 */
package kd.tmc.tm.formplugin.forex;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.ForexBizTypeEnum;
import kd.tmc.tm.common.enums.OptionTypeEnum;
import kd.tmc.tm.common.helper.ForexOptionsHelper;

/**
 * Overrides the spot plugin's dealForexQuoteInfo and setValue_settleDelay hooks with option rules.
 */
public class ForexOptionImportPlugin extends ForexSpotImportPlugin{

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        List<String> errorMsgList = new ArrayList<>();
        // Both validators append to one list, so messages from either are handed to
        // dealErrorMsgList together.
        validate(e, errorMsgList);
        validate_option(errorMsgList);
        dealErrorMsgList(errorMsgList);
        setValue_option();
        //授信占用
        useCreditLimit();
    }

    @Override
    protected void dealForexQuoteInfo(String entityName, List<String> errorMsgList) {
        //根据定价规则引用的外汇报价获取报价方式
        DynamicObject priceRule = (DynamicObject)this.getModel().getValue("pricerule");
        String pair = (String)this.getModel().getValue("pair");
        Date settleDate = (Date)this.getModel().getValue("settledate");
        // If the price rule, pair or settle date is empty, the quote lookup is skipped silently
        // and no error is added.
        if(EmptyUtil.isAnyoneEmpty(priceRule, pair, settleDate)){
            return;
        }
        if (EmptyUtil.isEmpty(priceRule.getDynamicObject("forexquote"))) {
            String errorMsg = ResManager.loadResFormat("定价规则%s没有设置外汇报价。", "ForexOptionImportPlugin_0", "tmc-tm-formplugin",
                    new Object[]{priceRule.get("number")});
            errorMsgList.add(errorMsg);
            return;
        }
        Date bizdate = (Date)this.getModel().getValue("bizdate");
        Long fqId = priceRule.getDynamicObject("forexquote").getLong("id");
        // The quote is looked up by the rule's forex quote, pair, trade date and settle date. The
        // returned fxquote is what calAmountBS compares with pair to choose between multiplying
        // and dividing.
        ForexQuoteInfo info = MarketDataServiceHelper.getForexQuoteInfo(fqId, pair, bizdate, settleDate);
        String forexQuote = info.getFxquote();
        this.getModel().setValue("fxquote", forexQuote);
    }

    private void setValue_option(){
        //设置占用交易余额
        this.getModel().setValue("bizrestamt", this.getModel().getValue("amount"));

        setValue_finAssetType();
        setValue_deliveryWay();
        setValue_settleDelay();
        //到期日：为空时根据可调整交割日和交割延迟天数倒推计算
        if(EmptyUtil.isEmpty(this.getModel().getValue("adjexpiredate"))){
            // A missing expiry date is derived by stepping settledelay working days back from the
            // adjusted settle date on the work calendar; with settledelay 2 it lands two working
            // days earlier.
            Date adjExpireDate = TradeBusinessHelper.callSettleDelayDate((DynamicObjectCollection)this.getModel().getValue("workcalendar"),
                    (Date)this.getModel().getValue("adjustsettledate"),-(int)this.getModel().getValue("settledelay"));
            this.getModel().setValue("adjexpiredate", adjExpireDate);
        }

        //期限	由交易日期和交割日期算出
        setTerm("settledate", "term");
        //期权类型	未录入时默认“欧式期权”
        if(EmptyUtil.isEmpty(this.getModel().getValue("optiontype"))){
            this.getModel().setValue("optiontype", OptionTypeEnum.european.getValue());
        }
        //期权费币种	未录入时取币种对的右侧币种
        if(EmptyUtil.isEmpty(this.getModel().getValue("premiumcurrency"))) {
            // The pair's right-hand currency becomes the premium currency, so for the pair USD/CNY
            // it is CNY; the pair must contain a slash.
            this.getModel().setValue("premiumcurrency", getCurrencyByNumber(((String)this.getModel().getValue("pair")).split("/")[1]).get("id"));
        }
        //期权费支付日	未录入时按交易日+交割延迟天数计算
        if(EmptyUtil.isEmpty(this.getModel().getValue("premiumdate"))){
            // The premium date counts settledelay working days forward from the trade date, the
            // reverse of the step used for the expiry date.
            Date premiumDate = TradeBusinessHelper.callSettleDelayDate((DynamicObjectCollection)this.getModel().getValue("workcalendar"),
                    (Date)this.getModel().getValue("bizdate"), (Integer)this.getModel().getValue("settledelay"));
            this.getModel().setValue("premiumdate", premiumDate);
        }
        //币种、卖币种	取自币种对
        setValue_currency();

        //明细单据方向+币种
        buildEntryBS();

        //业务类型：根据期权币种配置、交易方向和期权类型填写买入、卖出或差额
        setBizType();

        //金额：由第一行金额换算第二行金额
        calAmountBS(0);
    }

    private void setValue_currency(){
        String pair = (String)this.getModel().getValue("pair");
        // The pair's left currency becomes currency and its right currency becomes sellcurrency,
        // each looked up in bd_currency by number.
        String[] array = pair.split("/");
        DynamicObject leftCurrency = QueryServiceHelper.queryOne("bd_currency", "id,number", new QFilter[]{new QFilter("number", "=", array[0])});
        DynamicObject rightCurrency = QueryServiceHelper.queryOne("bd_currency", "id,number", new QFilter[]{new QFilter("number", "=", array[1])});
        this.getModel().setValue("currency", leftCurrency.get("id"));
        this.getModel().setValue("sellcurrency", rightCurrency.get("id"));
    }

    @Override
    protected void setValue_settleDelay(){
        Date bizDate = (Date)this.getModel().getValue("bizdate");
        DynamicObjectCollection workCalendar = (DynamicObjectCollection)this.getModel().getValue("workcalendar");
        Date date = (Date)this.getModel().getValue("settledate");
        // The settle delay is the working-day count from trade date to settle date, capped at 2: 5
        // working days gives 2, and 1 gives 1.
        int diffWorkDays =  TradeBusinessHelper.callSettleDelayDay(workCalendar, bizDate, date);
        int diffWorkDays2Year = Math.min(diffWorkDays, 2);
        this.getModel().setValue("settledelay", diffWorkDays2Year);
    }

    private void calAmountBS(int rowIndex) {
        //按报价方式与当前行决定乘或除汇率，换算另一行金额
        String pair = (String)this.getModel().getValue("pair");
        String fxQuote = (String)this.getModel().getValue("fxquote");
        BigDecimal exchangeRate = (BigDecimal)this.getModel().getValue("exchangerate");
        if(EmptyUtil.isAnyoneEmpty(pair, fxQuote, exchangeRate)){
            return;
        }
        BigDecimal changeAmt = (BigDecimal)this.getModel().getValue("amount_bs", rowIndex);
        if(changeAmt == null){
            return;
        }
        // Editing row 0 writes row 1, and editing row 1 writes row 0.
        int setIndex = (rowIndex == 0) ? 1 : 0;
        BigDecimal calMultiply = null;
        BigDecimal calDivide = null;
        boolean equal = pair.equals(fxQuote);
        // When fxquote equals pair, row 0 times the rate gives row 1, and row 1 divided by the
        // rate gives row 0; otherwise the roles reverse. With rate 7.1 and row 0 at 100, a
        // matching quote gives 710. With a non-matching quote and rate 0.14, 100 / 0.14 gives
        // 714.285714. Products are not rounded; quotients are rounded half up to 6 places.
        if(equal && rowIndex == 0 || !equal && rowIndex == 1) {
            calMultiply = changeAmt.multiply(exchangeRate);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "amount_bs", calMultiply, setIndex);
        } else {
            calDivide = changeAmt.divide(exchangeRate, 6, RoundingMode.HALF_UP);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "amount_bs", calDivide, setIndex);
        }
        // The header amount and sellamount are then copied back from rows 0 and 1.
        this.getModel().setValue("amount", this.getModel().getValue("amount_bs", 0));
        this.getModel().setValue("sellamount", this.getModel().getValue("amount_bs", 1));
    }

    private void setBizType(){
        String dir = (String)this.getModel().getValue("tradedirect");
        String pair = (String)this.getModel().getValue("pair");
        String tradeType = (String)this.getModel().getValue("tradetype");
        // The org is read before the unit-test check, so it must be set even in that case.
        Long orgId = ((DynamicObject)this.getModel().getValue("org")).getLong("id");
        if(isUnitTest()){
            return;
        }
        //	查询本方机构期权币种配置pair币种对，若pair币种对所有币种都不包含，则直接填写为差额。若客户方向+币种，命中了特殊币种，则直接填为卖出或者买入
        DynamicObject exCurrencyConfig = getExCurrency(orgId);
        DynamicObjectCollection exCurrencyCol = exCurrencyConfig.getDynamicObjectCollection("excurrency");
        Set<String> numberSet = exCurrencyCol.stream().map(s -> s.getDynamicObject("fbasedataid").getString("number"))
                .collect(Collectors.toSet());

        String[] array = pair.split("/");
        // The result is sell when the left currency is in the org's configured set and
        // callAndBuyORPutAndsell holds, or the right currency is in it and callAndSellORPutAndBuy
        // holds. The mirrored pairings give buy, and anything else gives diff. Sell is tested
        // first, so a pair that meets both conditions becomes sell.
        if((numberSet.contains(array[0]) && ForexOptionsHelper.callAndBuyORPutAndsell(dir, tradeType)) ||
                (numberSet.contains(array[1]) && ForexOptionsHelper.callAndSellORPutAndBuy(dir, tradeType))) {
            this.getModel().setValue("biztype", ForexBizTypeEnum.sell.getValue());
        } else if ((numberSet.contains(array[0]) && ForexOptionsHelper.callAndSellORPutAndBuy(dir, tradeType)) ||
                (numberSet.contains(array[1]) && ForexOptionsHelper.callAndBuyORPutAndsell(dir, tradeType))) {
            this.getModel().setValue("biztype", ForexBizTypeEnum.buy.getValue());
        } else {
            this.getModel().setValue("biztype", ForexBizTypeEnum.diff.getValue());
        }
    }

    private void buildEntryBS(){
        String dir = (String)this.getModel().getValue("tradedirect");
        String tradeType = (String)this.getModel().getValue("tradetype");
        // The entry is rebuilt from scratch as two rows, so any imported entry_bs rows are
        // discarded.
        this.getModel().deleteEntryData("entry_bs");
        this.getModel().batchCreateNewEntryRow("entry_bs", 2);
        // Row 0 always carries currency and row 1 sellcurrency; only their directions flip. When
        // callAndBuyORPutAndsell holds, row 0 is buy; otherwise it is sell.
        if(ForexOptionsHelper.callAndBuyORPutAndsell(dir, tradeType)){
            this.getModel().setValue("direct_bs", TradeDirectionEnum.buy.getValue(), 0);
            this.getModel().setValue("direct_bs", TradeDirectionEnum.sell.getValue(), 1);
        } else {
            this.getModel().setValue("direct_bs", TradeDirectionEnum.sell.getValue(), 0);
            this.getModel().setValue("direct_bs", TradeDirectionEnum.buy.getValue(), 1);
        }
        this.getModel().setValue("currency_bs", this.getModel().getValue("currency"), 0);
        this.getModel().setValue("currency_bs", this.getModel().getValue("sellcurrency"), 1);
        // Only row 0's amount is set here; row 1 is left for calAmountBS.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "amount_bs", this.getModel().getValue("amount"), 0);
    }

    private void validate_option(List<String> errorMsgList){
        //交割日不能早于交易日
        if(((Date)this.getModel().getValue("settledate")).before((Date)this.getModel().getValue("bizdate"))){
            errorMsgList.add(ResManager.loadKDString("交割日必须大于等于交易日，请修改后重新上传。", "ForexOptionImportPlugin_1", "tmc-tm-formplugin"));
        }
        //计算可调整交割日
        setValue_dateAdjustMethod();
        // adjustsettledate is computed from settledate using the date adjust method set just
        // before. It is used by the range check below and later by the expiry-date default.
        setAdjSettleDate("settledate", "adjustsettledate");
        //到期日须在交易日与可调整交割日之间
        Date adjExpireDate = (Date)this.getModel().getValue("adjexpiredate");
        if(EmptyUtil.isNoEmpty(adjExpireDate)){
            if(adjExpireDate.before((Date)this.getModel().getValue("bizdate")) || adjExpireDate.after((Date)this.getModel().getValue("adjustsettledate"))){
                errorMsgList.add(ResManager.loadKDString("到期日必须大于等于交易日且小于等于调整交割日，请修改后重新上传。", "ForexOptionImportPlugin_2", "tmc-tm-formplugin"));
            }
        }
        Date premiumDate = (Date)this.getModel().getValue("premiumdate");
        if(EmptyUtil.isNoEmpty(premiumDate) && premiumDate.before((Date)this.getModel().getValue("bizdate"))){
            errorMsgList.add(ResManager.loadKDString("期权费支付日必须大于等于交易日，请修改后重新上传。", "ForexOptionImportPlugin_3", "tmc-tm-formplugin"));
        }
    }
}
