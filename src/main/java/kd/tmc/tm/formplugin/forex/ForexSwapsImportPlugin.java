/*
 * Completes a forex swap bill after each imported row, building on the spot import plugin.
 * afterImportData runs the inherited checks and then the swap date and type checks, collecting
 * every message in one list, and hands that list to dealErrorMsgList. It then derives the
 * remaining fields: currencies from the pair, delay, terms, adjusted dates, offsets and a four-row
 * entry_bs. Rows 0 and 1 are the near buy/sell leg and rows 2 and 3 the far leg. Their amounts are
 * converted with spotrate or forwrate, multiplying or dividing depending on whether pair equals
 * fxquote. Last, it calls useCreditLimit.
 */
package kd.tmc.tm.formplugin.forex;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.common.enums.ForexSwapsTypeEnum;

/**
 *描述：外汇掉期导入插件
 */
public class ForexSwapsImportPlugin extends ForexSpotImportPlugin {

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        List<String> errorMsgList = new ArrayList<>();
        validate(e, errorMsgList);
        // Swap checks add to the same list whatever the inherited validation found, so all
        // messages are gathered before dealErrorMsgList.
        validate_swaps(errorMsgList);
        dealErrorMsgList(errorMsgList);
        //赋值
        setValue_swaps();
        //占用额度
        useCreditLimit();
    }

    @Override
    protected boolean isCreditUse() {
        // True when either the near-end or the far-end flag is set; both fields are unboxed, so
        // both must hold booleans.
        return (boolean) getModel().getValue("nearend") || (boolean) getModel().getValue("farend");
    }

    /**
     * For swaps only fxquote is taken from market data, looked up with the trade date and no
     * settlement date. No spot rate is chosen here: pips come from the imported rates as (forwrate
     * − spotrate) × 10000, e.g. (7.1250 − 7.1000) × 10000 = 250.0000. A price rule without a forex
     * quote adds an error naming the rule's number and skips the pips. When there is no price
     * rule, nothing is set at all.
     */
    @Override
    protected void dealForexQuoteInfo(String entityName, List<String> errorMsgList) {
        DynamicObject priceRule = (DynamicObject) getModel().getValue("pricerule");
        if(EmptyUtil.isNoEmpty(priceRule)){
            String pair = (String) getModel().getValue("pair");
            Date bizDate = (Date)getModel().getValue("bizdate");
            if(EmptyUtil.isEmpty(priceRule.getDynamicObject("forexquote"))){
                errorMsgList.add(ResManager.loadResFormat("定价规则%s没有设置外汇报价。","ForexSwapsImportPlugin_0","tmc-tm-formplugin",priceRule.get("number")));
                return;
            }
            Long fqId = priceRule.getDynamicObject("forexquote").getLong("id");
            ForexQuoteInfo info = MarketDataServiceHelper.getForexQuoteInfo(fqId,pair,bizDate,null);
            getModel().setValue("fxquote",info.getFxquote());
            //点数=(远期汇率-即期汇率)*10000
            BigDecimal pips = ((BigDecimal) getModel().getValue("forwrate")).subtract((BigDecimal) getModel().getValue("spotrate")).multiply(Constants.TEN_THOUSAND);
            getModel().setValue("pips",pips);
        }
    }

    /**
     * Order matters here. offset copies settledelay, so setValue_settleDelay must run first.
     * buildEntryBS reads currency and sellcurrency, so setValue_currency must precede it.
     * amountBsChange needs the entry rows that buildEntryBS creates.
     */
    private void setValue_swaps(){
        //剩余金额默认=原币金额
        getModel().setValue("bizrestamt",getModel().getValue("amount"));
        getModel().setValue("farbizrestamt",getModel().getValue("amount"));
        //外汇产品类型
        setValue_finAssetType();
        //交割方式
        setValue_deliveryWay();
        //日期调整方法
        setValue_dateAdjustMethod();
        //起息延期
        setValue_settleDelay();
        //近端天期
        setTerm();
        //近端调整后交割日
        setAdjDate("settledate","adjustsettledate");
        //远端天期
        setFarTerm();
        //远端调整后交割日
        setAdjDate("settledate_far","adjustsettledate_far");
        //交割日近端T+
        getModel().setValue("offset",getModel().getValue("settledelay"));//等于起息延期
        //交割日远端T+
        getModel().setValue("offset_far",1);//默认1
        //外汇业务类型
        setValue_bizType();
        //币种、清算币种
        setValue_currency();
        //即期/远期、买入/卖出
        buildEntryBS();
        //按原币金额计算各行金额
        amountBsChange(0,(BigDecimal) getModel().getValue("amount"));
    }

    /**
     * Splits the pair on "/" and looks up each side in bd_currency by number. For USD/CNY, USD
     * becomes currency and sellcurrency_far, and CNY becomes sellcurrency and buycurrency_far.
     */
    private void setValue_currency() {
        //币种=主币对左侧，清算币种=主币对右侧，远端币种=清算币种，远端清算币种=币种
        String pair = (String) getModel().getValue("pair");
        String[] array = pair.split("/");
        DynamicObject leftCurrency =  QueryServiceHelper.queryOne("bd_currency","id,number",new QFilter("number","=",array[0]).toArray());
        DynamicObject rightCurrency =  QueryServiceHelper.queryOne("bd_currency","id,number",new QFilter("number","=",array[1]).toArray());
        getModel().setValue("currency",leftCurrency.get("id"));
        getModel().setValue("sellcurrency",rightCurrency.get("id"));
        getModel().setValue("buycurrency_far",rightCurrency.get("id"));
        getModel().setValue("sellcurrency_far",leftCurrency.get("id"));
    }

    private void buildEntryBS() {
        //业务方向=即期-买入/卖出，远期-卖出/买入
        String tradeDirect = (String) getModel().getValue("tradedirect");
        getModel().batchCreateNewEntryRow("entry_bs",4);
        // A buy gives rows buy, sell, sell, buy. Any other direction, including an empty one,
        // gives sell, buy, buy, sell.
        if(TradeDirectionEnum.buy.getValue().equals(tradeDirect)){
            getModel().setValue("direct_bs",TradeDirectionEnum.buy.getValue(),0);
            getModel().setValue("direct_bs",TradeDirectionEnum.sell.getValue(),1);
            getModel().setValue("direct_bs",TradeDirectionEnum.sell.getValue(),2);
            getModel().setValue("direct_bs",TradeDirectionEnum.buy.getValue(),3);
        }else{
            getModel().setValue("direct_bs",TradeDirectionEnum.sell.getValue(),0);
            getModel().setValue("direct_bs",TradeDirectionEnum.buy.getValue(),1);
            getModel().setValue("direct_bs",TradeDirectionEnum.buy.getValue(),2);
            getModel().setValue("direct_bs",TradeDirectionEnum.sell.getValue(),3);
        }
        //币种=买入币种，金额=买入金额
        getModel().setValue("currency_bs",getModel().getValue("currency"),0);
        getModel().setValue("currency_bs",getModel().getValue("sellcurrency"),1);//卖出币种，卖出金额
        getModel().setValue("currency_bs",getModel().getValue("currency"),2);
        getModel().setValue("currency_bs",getModel().getValue("sellcurrency"),3);//卖出币种，卖出金额

        // Only the two first-currency rows get the imported amount here; rows 1 and 3 are computed
        // later by amountBsChange.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"amount_bs",getModel().getValue("amount"),0);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"amount_bs",getModel().getValue("amount"),2);
    }

    /**
     * Row 0 treats amountBs as the near buy amount: it sets amount, derives row 1 with spotrate,
     * copies the value to buyamount_far and row 2, then derives row 3 with forwrate. Any other
     * index treats amountBs as the near sell amount and solves the buy side back through
     * setFirstAmt.
     */
    private void amountBsChange(int rowIndex,BigDecimal amountBs) {
        //1.取行号
        //2.原币金额=amountBs
        BigDecimal spotRate = (BigDecimal) getModel().getValue("spotrate");
        if(rowIndex == 0){//买入金额
            getModel().setValue("amount",amountBs);
            //卖出金额
            setSecondAmt(0,1,spotRate);

            getModel().setValue("buyamount_far",amountBs);
            //远期首行金额=即期首行金额
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"amount_bs",amountBs,2);
            //卖出金额 远期
            BigDecimal forwardRate = (BigDecimal) getModel().getValue("forwrate");
            setSecondAmt(2,3,forwardRate);
        }else{//卖出金额
            getModel().setValue("sellamount",amountBs);
            //买入金额
            setFirstAmt(spotRate);
        }
    }

    /**
     * Inverse of setSecondAmt: solves the buy side from the row 1 amount. Example with pair equal
     * to fxquote and rate 7.1: 710 / 7.1 = 100.000000. Division keeps 6 decimals with rounding
     * mode 4 (HALF_UP); multiplication is not rounded. The far sell amount is then rederived from
     * the new buy amount, but only when forwrate is set.
     */
    private void setFirstAmt(BigDecimal exRate) {
        if(EmptyUtil.isNoEmpty(getModel().getEntryEntity("entry_bs"))){
            //原币金额*汇率=交易金额
            BigDecimal amtSecondRow = (BigDecimal) getModel().getValue("amount_bs",1);// 卖出金额
            // A missing rate or row 1 amount leaves every amount untouched.
            if(EmptyUtil.isAnyoneEmpty(exRate,amtSecondRow)){
                return;
            }
            BigDecimal amtFirstRow = null;
            boolean isSame = isSameFX();
            if(isSame){//如果视图币对/卖出币种 == 基本汇率
                //卖出金额/汇率=买入金额值
                amtFirstRow = amtSecondRow.divide(exRate,6,4);
            }else{
                //卖出金额*汇率=买入金额值
                amtFirstRow = amtSecondRow.multiply(exRate);
            }
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"amount_bs",amtFirstRow,0);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"amount_bs",amtFirstRow,2);//买入金额 远期=即期
            //原币金额赋值
            getModel().setValue("amount",amtFirstRow);//原币金额，即期
            //远期
            getModel().setValue("buyamount_far",amtFirstRow);//买入，远期
            //买入金额 远期*远期汇率=卖出金额值
            BigDecimal forwardRate = (BigDecimal) getModel().getValue("forwrate");
            if(EmptyUtil.isNoEmpty(forwardRate)){
                BigDecimal amtSecondRowFar = null;
                if(isSame){//如果视图币对/卖出币种 == 基本汇率
                    //买入金额*汇率=卖出金额值
                    amtSecondRowFar = amtFirstRow.multiply(forwardRate);
                }else{
                    //买入金额/汇率=卖出金额值
                    amtSecondRowFar = amtFirstRow.divide(forwardRate,6,4);
                }
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"amount_bs",amtSecondRowFar,3);
                getModel().setValue("sellamount_far",amtSecondRowFar);
            }
        }
    }

    /**
     * Derives the second row of a leg from its first row. Example: 100 at rate 7.1 gives 100 × 7.1
     * = 710 when pair equals fxquote, otherwise 100 / 7.1 = 14.084507. Row index 1 also updates
     * sellamount; any other index updates sellamount_far.
     */
    private void setSecondAmt(int firstRowIndex,int secondRowIndex,BigDecimal exRate) {
        if(EmptyUtil.isNoEmpty(getModel().getEntryEntity("entry_bs"))){
            //原币金额*汇率=交易金额
            BigDecimal amtFirstRow = (BigDecimal) getModel().getValue("amount_bs",firstRowIndex);// 买入金额
            if(EmptyUtil.isAnyoneEmpty(amtFirstRow,exRate)){
                return;
            }
            BigDecimal amtSecondRow = null;
            if(isSameFX()){//如果视图币对/买入币种 == 基本汇率
                //买入金额*汇率=卖出金额值
                amtSecondRow = amtFirstRow.multiply(exRate);
            }else{
                //买入金额/汇率=卖出金额值
                amtSecondRow = amtFirstRow.divide(exRate,6,4);
            }
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"amount_bs",amtSecondRow,secondRowIndex);
            if(secondRowIndex == 1){
                getModel().setValue("sellamount",amtSecondRow);//即期
            }else{
                getModel().setValue("sellamount_far",amtSecondRow);//远期
            }
        }
    }

    /**
     * Exact string comparison of the pair with the quote pair; it decides whether amounts are
     * multiplied or divided by the rate.
     */
    private boolean isSameFX() {
        String pair = (String) getModel().getValue("pair");//主币对
        String fxQuote = (String) getModel().getValue("fxquote");//基本汇率
        return pair.equals(fxQuote);
    }

    /**
     * The near term is the year-month-day difference from the calendar date reached from the trade
     * date after the delay to the settlement date. dateadjustmethod must hold an AdjustMethodEnum
     * constant name, or valueOf throws IllegalArgumentException.
     */
    private void setTerm() {
        //天期：交割日与按起息延期调整后的日期之差
        String adjMtd  = (String)getModel().getValue("dateadjustmethod");//交割日调整方法
        Date settleDate  = (Date)getModel().getValue("settledate");//交割日
        Date bizDate  = (Date)getModel().getValue("bizdate"); //获取交易日期
        AdjustMethodEnum adjMtdEnum = AdjustMethodEnum.valueOf(adjMtd);
        DynamicObjectCollection wc = (DynamicObjectCollection)getModel().getValue("workcalendar"); //交易日历
        int settleDelay  = (int)getModel().getValue("settledelay");              //起息延期
        Date temp = TradeBusinessHelper.callDelayAdjustSettleDate(wc, bizDate, settleDelay, adjMtdEnum);   //调整交割日
        String term = TcDateUtils.getDiffYMD(temp, settleDate);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"term",term);
    }

    /**
     * Shared by the near and far legs: adjusts the given date on the calendar with the bill's
     * adjustment method and writes it to the matching adjusted field.
     */
    private void setAdjDate(String dateProp,String adjDateProp) {
        Date settleDate  = (Date)getModel().getValue(dateProp);
        DynamicObjectCollection wc = (DynamicObjectCollection)getModel().getValue("workcalendar"); //交易日历
        String adjMtd  = (String)getModel().getValue("dateadjustmethod");//交割日调整方法
        AdjustMethodEnum adjMtdEnum = AdjustMethodEnum.valueOf(adjMtd);
        Date adjDate = TradeBusinessHelper.callAdjustSettleDate(wc,settleDate,adjMtdEnum);
        getModel().setValue(adjDateProp,adjDate);
    }

    /**
     * The far term runs from the near settlement date to the far one, not from the trade date.
     */
    private void setFarTerm() {
        //远端天期：近端交割日与远端交割日之差
        Date farDate = (Date) getModel().getValue("settledate_far");
        Date date = (Date) getModel().getValue("settledate");
        String term = TcDateUtils.getDiffYMD(date, farDate);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"term_far",term);
    }

    /**
     * The delay is the day count between trade and settlement dates, capped at 2; a count of 3 is
     * stored as 2, while 0 or 1 stays as it is.
     */
    @Override
    protected void setValue_settleDelay(){
        //先获取交易日
        Date bizDate = (Date)getModel().getValue("bizdate");
        //获取交易日历
        DynamicObjectCollection workCalendar = (DynamicObjectCollection)getModel().getValue("workcalendar");
        //获取交割日
        Date date = (Date)getModel().getValue("settledate");
        //使用交割日 - 交易日
        int diffWorkDays = TradeBusinessHelper.callSettleDelayDay(workCalendar,bizDate,date);
        //起息延期最大为2
        diffWorkDays = Math.min(diffWorkDays,2);
        getModel().setValue("settledelay",diffWorkDays);
    }

    /**
     * The near date may equal the trade date, since only before() fails. The far date must be
     * strictly after the near one, so equal dates are reported. Overnight swaps reject the
     * forward-to-forward type; all other swaps reject spot-to-spot.
     */
    private void validate_swaps(List<String> errorMsgList) {
        if(((Date)getModel().getValue("settledate")).before((Date) getModel().getValue("bizdate"))){
            errorMsgList.add(ResManager.loadKDString("近端交割日必须大于等于交易日，请修改后重新上传。","ForexSwapsImportPlugin_1","tmc-tm-formplugin",new Object[0]));
        }
        if(!((Date)getModel().getValue("settledate_far")).after((Date) getModel().getValue("settledate"))){
            errorMsgList.add(ResManager.loadKDString("远端交割日必须大于近端交割日，请修改后重新上传。","ForexSwapsImportPlugin_2","tmc-tm-formplugin",new Object[0]));
        }
        if((boolean)getModel().getValue("isovernight")){//隔夜拆借，类型不能是远期-远期
            if(ForexSwapsTypeEnum.FWDTOFWD.getValue().equals(getModel().getValue("swaptype"))){
                errorMsgList.add(ResManager.loadKDString("隔夜拆借=是，掉期类型不能是“远期-远期”。","ForexSwapsImportPlugin_3","tmc-tm-formplugin",new Object[0]));
            }
        }else{//不隔夜拆借，类型不能是即期-即期
            if(ForexSwapsTypeEnum.SPOTTOSPOT.getValue().equals(getModel().getValue("swaptype"))){
                errorMsgList.add(ResManager.loadKDString("隔夜拆借=否，掉期类型不能是“即期-即期”。","ForexSwapsImportPlugin_4","tmc-tm-formplugin",new Object[0]));
            }
        }
    }

}
