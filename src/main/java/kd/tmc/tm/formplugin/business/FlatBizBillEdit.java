/*
 * Drives the close-out adjustment form for a forex option trade bill, whose source trade is held
 * in the "tradebill" field. When a new form is bound, it fills dates, currencies and the original
 * premium from that trade, then limits the date pickers. Field changes recompute the close-out
 * premium (premium_pl), the close-out P&L (plamt) and its base amount (baseplamt). calPlAmtValue
 * re-quotes the original premium into the close-out currency before computing plamt, while
 * calPlAmt reuses the premium_pl already on the form. Posted-back settlement amounts and exchange
 * rates are checked before they reach the model.
 */
package kd.tmc.tm.formplugin.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.DateEdit;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.common.helper.BusinessBillHelper;

public class FlatBizBillEdit extends BizBillEdit{

    @Override
    public void beforeBindData(EventObject e) {
        // The base form binds first, so the defaults below build on its data.
        super.beforeBindData(e);
        // Values are set before the controls are set up, because the settle-date picker takes its
        // lower bound from the bizdate this step may fill.
        init_ForexOptions();
        initControl_ForexOptions();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        // Read once here for the cases below that use the source trade.
        DynamicObject tradebill = (DynamicObject)this.getModel().getValue("tradebill");
        switch (propName) {
            // The settle date follows the business date. The premium is re-quoted because the
            // quote lookup is keyed on bizdate, and the settle-date picker's lower bound moves
            // with it.
            case("bizdate"):
                Date bizdate = (Date)this.getModel().getValue("bizdate");
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"plsettledate",bizdate);
                calPlAmtValue();
                setControl_SettleDate_ForexOptions(tradebill);
                setBaseInfo_PL(tradebill);
                break;
            // bizamt1, settleamount and premium_pl fall through to one branch that recomputes
            // plamt from the current premium_pl, without a new quote.
            case("bizamt1"):

            case("settleamount"):

            case("premium_pl"):
                calPlAmt();
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"baseplamt",calBaseAmt_PL());
                break;
            // Only the base-currency amount depends on these two fields.
            case("plamt"):
            case("baseexrate"):
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"baseplamt",calBaseAmt_PL());
                break;
            // The new close-out currency is mirrored into the settlement currency and the premium
            // is re-quoted. It is then copied to the pay side for a sell trade and to the receive
            // side otherwise.
            case("plcurrency"):
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"settlecurrency",this.getModel().getValue("plcurrency"));
                calPlAmtValue();
                setBaseInfo_PL(tradebill);
                if (TradeDirectionEnum.sell.getValue().equals(tradebill.getString("tradedirect"))){
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"paycurrency",this.getModel().getValue("plcurrency"));
                } else {
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"reccurrency",this.getModel().getValue("plcurrency"));
                }
                break;
            case("settlecurrency"):
                // Uses the model's ordinary setter rather than the helper, so the plcurrency
                // branch can follow as a normal property change.
                this.getModel().setValue("plcurrency",this.getModel().getValue("settlecurrency"));
                break;
            // A hand-entered rate rebuilds premium_pl, then plamt, then the base amount, in that
            // order, because each step reads the one before it.
            case("premium_pl_exrate"):
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"premium_pl", BusinessBillHelper.calPremium_PL(this.getModel().getDataEntity()));
                calPlAmt();
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"baseplamt",calBaseAmt_PL());
                break;
        }
    }

    /**
     * 初始化外汇期权调整的值
     */
    private void init_ForexOptions(){
        // Defaults are filled only when the bill is being created; bills that are opened again
        // keep their stored values.
        if (OperationStatus.ADDNEW.getValue()==this.getView().getFormShowParameter().getStatus().getValue()){
            DynamicObject tradebill = (DynamicObject) this.getModel().getValue("tradebill");
            //业务日期：默认=系统当前日期；范围：[调整业务开始日期，调整业务截止日期]；
            Date expireDate = tradebill.getDate("adjexpiredate");
            //调整业务截止日期:默认=调整业务截止日期
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"expireddate",expireDate);
            Date curDate = TcDateUtils.getCurrentDate();
            Date bizdate = tradebill.getDate("bizdate");
            // The current date is used only if it lies within [trade bizdate, adjexpiredate], both
            // ends inclusive. Otherwise bizdate and plsettledate keep their prior values.
            if(!(curDate.before(bizdate) || curDate.after(expireDate))){
                //赋值调整日期
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"bizdate",curDate);
                //赋值结算日期
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"plsettledate",curDate);
            }
            //原交易信息――期权费币别：默认是交易单的交易期权费币别：
            DynamicObject premCurrency = tradebill.getDynamicObject("premiumcurrency");
            // The premium currency is copied into all four currency fields, so plcurrency equals
            // it and the calPlAmtValue call below takes its same-currency branch.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"premcurrency_src",premCurrency);

            //原交易信息――期权费用：默认是交易单的交易期权费用：
            BigDecimal premium = tradebill.getBigDecimal("premium");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"premium_src",premium);

            //结算币别：默认是交易单的交易期权费币别
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"settlecurrency",premCurrency);
            //平仓币别：默认是交易单的交易期权费币别
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"plcurrency",premCurrency);
            //收款：默认是交易单的交易期权费币别
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"reccurrency",premCurrency);
            //付款：默认是交易单的交易期权费币别
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"paycurrency",premCurrency);

            // Computes the starting plamt from the defaults just written, then the base-amount
            // fields.
            calPlAmtValue();
            setBaseInfo_PL(tradebill);
        }
    }

    /**
     * 初始化外汇期权，控件属性
     */
    private void initControl_ForexOptions(){
        DynamicObject tradebill = (DynamicObject)this.getModel().getValue("tradebill");
        setControl_BizDate_ForexOptions(tradebill);
        setControl_SettleDate_ForexOptions(tradebill);
        initControl_PL();
    }

    /**
     * 初始化，外汇期权调整，业务日期控件属性
     */
    private void setControl_BizDate_ForexOptions(DynamicObject tradebill){
        DateEdit dateEdit = (DateEdit)this.getView().getControl("bizdate");
        //业务日期：默认=系统当前日期；范围：[调整业务开始日期，调整业务截止日期]；
        Date bizdate = tradebill.getDate("bizdate");
        Date expireDate = tradebill.getDate("adjexpiredate");
        // The user may pick a business date from the trade's bizdate through its adjexpiredate.
        dateEdit.setMinDate(bizdate);
        dateEdit.setMaxDate(expireDate);
    }

    /**
     * 初始化，外汇期权调整，平仓日期
     */
    private void setControl_SettleDate_ForexOptions(DynamicObject tradebill){
        DateEdit dateEdit = (DateEdit)this.getView().getControl("plsettledate");
        // The lower bound comes from this bill's own business date, not the trade's, so it moves
        // whenever bizdate changes.
        Date bizdate = (Date)this.getModel().getValue("bizdate");
        Date adjustSettleDate = tradebill.getDate("adjustsettledate");
        dateEdit.setMinDate(bizdate);
        dateEdit.setMaxDate(adjustSettleDate);
    }

    /**
     * Recomputes plamt from the current form values, leaving premium_pl as the user or an earlier
     * quote set it.
     */
    private void calPlAmt(){
        DynamicObject tradebill = (DynamicObject)this.getModel().getValue("tradebill");
        DynamicObject plCurrency = (DynamicObject)this.getModel().getValue("plcurrency");
        DynamicObject premiumCur = tradebill.getDynamicObject("premiumcurrency");
        // With either currency missing it returns at once, and plamt keeps its previous value.
        if (EmptyUtil.isAnyoneEmpty(plCurrency,premiumCur)) {
            return;
        }

        BigDecimal premium ;

        // 同币种，取权利金 ，异币种，取平仓期权费用
        Long plId = plCurrency.getLong("id");
        // When the currencies differ, the converted premium_pl is used; when they match, the
        // trade's original premium is used.
        if (!plId.equals(premiumCur.getLong("id"))){
            premium = (BigDecimal)this.getModel().getValue("premium_pl");
        } else {
            premium = tradebill.getBigDecimal("premium");
        }


        BigDecimal settleAmount = (BigDecimal)this.getModel().getValue("settleamount");
        BigDecimal firstAmount= (BigDecimal)this.getModel().getValue("bizamt1");
        BigDecimal buyAmt=tradebill.getBigDecimal("amount");
        // pl = settleamount − premium × bizamt1 / amount, where the division keeps 10 decimals
        // with rounding mode 4 (HALF_UP). Example: premium 100, bizamt1 500, amount 1000 gives 50,
        // and a settleamount of 80 gives pl 30. BigDecimal.divide throws ArithmeticException when
        // amount is zero.
        BigDecimal pl = settleAmount.subtract(premium.multiply(firstAmount).divide(buyAmt,10,4));
        String tradeDirect=tradebill.getString("tradedirect");
        // A sell trade reports the same figure with the opposite sign, so 30 becomes −30.
        if (TradeDirectionEnum.sell.getValue().equals(tradeDirect)){
            pl = pl.negate();
        }
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"plamt",pl);
    }

    /**
     * Each run starts again from the trade's original premium. If needed it converts that premium
     * into the close-out currency, stores the quote fields, then computes plamt with the same
     * formula as calPlAmt.
     */
    private void calPlAmtValue(){
        DynamicObject tradebill = (DynamicObject)this.getModel().getValue("tradebill");
        DynamicObject plCurrency = (DynamicObject)this.getModel().getValue("plcurrency");
        DynamicObject premiumCur = tradebill.getDynamicObject("premiumcurrency");
        if (EmptyUtil.isAnyoneEmpty(plCurrency,premiumCur)) {
            return;
        }

        BigDecimal premium;

        // 同币种，取权利金 ，异币种，按汇率折算权利金
        Long plId = plCurrency.getLong("id");
        String tradeDirect=tradebill.getString("tradedirect");
        premium=tradebill.getBigDecimal("premium");


        if (!plId.equals(premiumCur.getLong("id"))){


            // Loads only the price rule's forexquote.issuetime field, which is enough to reach the
            // forex quote id.
            DynamicObject priceRule = TmcDataServiceHelper.loadSingle(tradebill.getDynamicObject("pricerule").getLong("id"),"md_pricerule","forexquote.issuetime");
            Long fqId = priceRule.getDynamicObject("forexquote").getLong("id");
            // Pair key is "close-out currency number/premium currency number", trimmed, e.g.
            // "A/B". It is compared to the returned quote below.
            String queryPair = plCurrency.getString("number").trim()+"/"+premiumCur.getString("number").trim();
            Date optDate = (Date)this.getModel().getValue("bizdate");
            ForexQuoteInfo forexQuoteInfo = MarketDataServiceHelper.getForexQuoteInfo(fqId, queryPair, optDate, null);

            String fxquote = forexQuoteInfo.getFxquote();
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"premium_pl_fq",fxquote);
            // If the quote comes back in the queried direction, the premium is divided by the sell
            // price (10 decimals, HALF_UP); otherwise it is multiplied by the buy price. Example:
            // premium 700 with a same-direction sell price of 7 gives 100.
            if (queryPair.equals(fxquote)){
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"premium_pl_exrate",forexQuoteInfo.getSellPrice());
                premium=premium.divide(forexQuoteInfo.getSellPrice(),10,4);
            } else {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"premium_pl_exrate",forexQuoteInfo.getBuyPrice());
                premium=premium.multiply(forexQuoteInfo.getBuyPrice());
            }
            DynamicObject premCurrency = (DynamicObject) this.getModel().getValue("premcurrency_src");
            // Rounds HALF_UP to the amount precision of the source premium currency; with no
            // source currency the value keeps its full scale.
            if(premCurrency!=null){
                int precision= premCurrency.getInt("amtprecision");
                premium=premium.setScale(precision, RoundingMode.HALF_UP);
            }

            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"premium_pl",premium);



        } else {
            // With matching currencies the quote fields are cleared and premium_pl is zeroed. The
            // P&L below still uses the original premium.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"premium_pl_fq","");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"premium_pl_exrate",BigDecimal.ZERO);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"premium_pl",BigDecimal.ZERO);
        }


        BigDecimal settleAmount = (BigDecimal)this.getModel().getValue("settleamount");
        BigDecimal firstAmount= (BigDecimal)this.getModel().getValue("bizamt1");
        BigDecimal buyAmt=tradebill.getBigDecimal("amount");
        BigDecimal pl = settleAmount.subtract(premium.multiply(firstAmount).divide(buyAmt,10,4));
        if (TradeDirectionEnum.sell.getValue().equals(tradeDirect)){
            pl = pl.negate();
        }
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"plamt",pl);
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control)e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        switch (key){
            // A negative settlement amount is rejected; zero passes. The view is refreshed whether
            // or not the value was accepted.
            case "settleamount":
                if (EmptyUtil.isNoEmpty(value)){
                    BigDecimal premium = new BigDecimal(String.valueOf(value));
                    if(BigDecimal.ZERO.compareTo(premium)>0) {
                        this.getView().showTipNotification(ResManager.loadKDString("平仓信息中的期权费不允许小于0。","FlatBizBillEdit_0", "tmc-tm-formplugin", new Object[0]));
                        e.setCancel(true);
                    }
                    this.getView().updateView("settleamount");
                }
                break;
            // The exchange rate must be strictly positive. An empty entry counts as zero, so it is
            // rejected too.
            case "premium_pl_exrate":
                BigDecimal v;
                if (EmptyUtil.isNoEmpty(value)){
                    v = new BigDecimal(String.valueOf(value));
                } else {
                    v = BigDecimal.ZERO;
                }
                if(BigDecimal.ZERO.compareTo(v)>=0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请输入大于0的数值。", "BizBillEdit_1", "tmc-tm-formplugin", new Object[]{Integer.valueOf(2000)}));
                    e.setCancel(true);
                    this.getView().updateView(key);
                }
                break;
        }
    }
}
