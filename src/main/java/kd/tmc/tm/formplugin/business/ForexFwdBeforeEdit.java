/*
 * Drives the edit page for early delivery of forex forward and swap trades, keeping dates, rates,
 * pips and profit-and-loss fields on the form model consistent with the source trade bill.
 * beforeBindData picks the forward or swap branch from the source entity type, fills defaults only
 * for new bills, then narrows date pickers and the rate-method combo. propertyChanged routes each
 * edited field to recalculation helpers that read and write the same model fields. Writes made
 * through setValWithoutPropChgEvt stay silent, while plain setValue writes can set off further
 * propertyChanged cases. For that reason, the order of calls inside each case matters.
 */
package kd.tmc.tm.formplugin.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.enums.ExRateCalMethodEnum;
import kd.tmc.tm.common.helper.BusinessBillHelper;

/**
 * 远期、掉期交易提前交割-编辑页面插件
 */
public class ForexFwdBeforeEdit extends BizBillEdit {

    @Override
    public void beforeBindData(EventObject e) {
        // The base plugin binds first, so the source fields read below (bizdate_src, date_src,
        // exrate_src, tradebill) are already available.
        super.beforeBindData(e);
        String srcEntityType = getSrcEntityType();
        if ("tm_forex_forward".equals(srcEntityType)) {
            // Defaults run before controls because the expiry and settle pickers take their lower
            // bound from the bizdate that the defaults have just set.
            initDefault_ForexFwd();
            initControl_ForexFwd();
        }
        if ("tm_forex_swaps".equals(srcEntityType)) {
            initDefault_ForexSwap();
            initControl_ForexSwap();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        // Every edit reads tradebill and its protecttype up front, so both must be filled before
        // any field on this form changes.
        DynamicObject tradebill = (DynamicObject)getModel().getValue("tradebill");
        DynamicObject protectType = tradebill.getDynamicObject("protecttype");
        switch (propName){
            // A change to the business amount only needs the profit-and-loss amount recalculated.
            case "bizamt1":
                setAmt_PL();
                break;

            // Each expiry field has its own delivery field, moved onto a working day by
            // setAdjDate.
            case "expireddate":
                setAdjDate(propName, "deliverydate");
                break;

            case "expired_start":
                setAdjDate(propName, "deydate_start");
                break;

            case "expired_end":
                setAdjDate(propName, "deydate_end");
                break;

            case "deliverydate":
                // In single-date mode the delivery date drives the delivery rate; in range mode
                // the end of the range (deydate_end case) does instead.
                if (!(Boolean)getModel().getValue("isdaterange")){
                    setBeforeExrateByDate();
                }
                break;

            case "deydate_end":
                if ((Boolean)getModel().getValue("isdaterange"))
                {
                    setBeforeExrateByDate();
                }
                break;

            case "exratecalmtd":
                // The P&L currency is set first because setBaseexratePl reads it. The title step
                // shows or hides P&L fields and clears them, and pips are derived last from both
                // freshly loaded rates.
                setPlCurrency(tradebill);
                setExecExRateTitle();
                setBeforeExrateByDate();
                setExecExrateByDate();
                setPipsByExRate();
                if (ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(getModel().getValue("exratecalmtd"))){
                    this.setBaseexratePl();
                }
                break;

            case "pips":
                // pipsChangedEvt writes the derived rate silently, so the P&L amount must be
                // recalculated explicitly here.
                pipsChangedEvt();
                spotRateChange();
                setAmt_PL();
                break;

            case "spotrate_dey":
            case "execexrate":
                // This is the reverse of the pips case: the user edited a rate, so pips are
                // rebuilt from the rates.
                setPipsByExRate();
                setAmt_PL();
                break;

            case "plamt":
            case "baseexrate":
                getModel().setValue("baseplamt", calBaseAmt_PL());
                break;

            case "bizrecordid":
                // The previous record's dates and execution rate are wiped silently before the
                // defaults and picker limits are rebuilt for the newly chosen record's product
                // type.
                clear();
                if (ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id"))) {
                    setDefault_ForexSwap();
                    initControl_ForexSwap();
                }
                if (ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))) {
                    setDefault_ForexFwd();
                    initControl_ForexFwd();
                }
                setExecExrateByDate();
                break;

            case "bizdate":
                if (ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))) {
                    // Picker limits depend on bizdate, so they are reset and the old expiry values
                    // are dropped because they may fall outside the new range. The P&L settle date
                    // starts equal to the new bizdate.
                    setControl_ExpiredDate_ForexFwd();
                    setControl_SettleDate_ForexFwd();
                    getModel().setValue("expireddate", null);
                    getModel().setValue("expired_start", null);
                    getModel().setValue("expired_end", null);
                    getModel().setValue("plsettledate", getModel().getValue("bizdate"));
                }
                // Swaps only use the single expiry date (isdaterange is hidden for them), so the
                // range fields are not cleared here.
                if (ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id"))) {
                    setControl_ExpiredDate_ForexSwap();
                    setControl_SettleDate_ForexSwap();
                    getModel().setValue("expireddate", null);
                    getModel().setValue("plsettledate", getModel().getValue("bizdate"));
                }
                setBeforeExrateByDate();
                setExecExrateByDate();
                break;

            case "isdaterange":
                // Only forwards offer a date range. The picker is switched, and the value of the
                // mode just left is cleared.
                if (ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))) {
                    setControl_ExpiredDate_ForexFwd();
                    if ((Boolean)getModel().getValue("isdaterange")){
                        getModel().setValue("expireddate", null);
                    }else {
                        getModel().setValue("expired_start", null);
                        getModel().setValue("expired_end", null);
                    }
                }
        }
    }

    /**
     * Resets all date fields and the execution rate in one silent call. Without this, each cleared
     * value would start its own propertyChanged case, for example setAdjDate.
     */
    private void clear(){
        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("expireddate",null);
        paramMap.put("expired_start",null);
        paramMap.put("expired_end",null);
        paramMap.put("deliverydate",null);
        paramMap.put("deydate_start",null);
        paramMap.put("deydate_end",null);
        paramMap.put("plsettledate",null);
        paramMap.put("execexrate", BigDecimal.ZERO);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), paramMap);
    }

    private void setPlCurrency(DynamicObject tradebill){
        // The P&L currency applies only to the rate-plus-forward-pips method: non-deliverable
        // trades take the settle currency, others the sell currency. Any other method empties it.
        if (ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(getModel().getValue("exratecalmtd"))){
            if (DeliveryWayEnum.non_deliverable.getValue().equals(tradebill.get("deliveryway"))){
                getModel().setValue("plcurrency", tradebill.get("settlecurrency"));
            }else {
                getModel().setValue("plcurrency", tradebill.get("sellcurrency"));
            }
        }else {
            getModel().setValue("plcurrency", null);
        }
    }

    private void initDefault_ForexSwap(){
        // Only new bills get defaults, so reopening a saved bill keeps its stored values.
        if (OperationStatus.ADDNEW.getValue() == this.getView().getFormShowParameter().getStatus().getValue()) {
            setDefault_ForexSwap();
        }
    }

    private void setDefault_ForexSwap(){
        // The method is set silently so that its propertyChanged case (which reloads rates from
        // the market) is not run during defaulting.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "exratecalmtd", ExRateCalMethodEnum.SrcMinusSwapPips.getValue());
        DynamicObject tradebill = (DynamicObject)getModel().getValue("tradebill");
        Date curDate = TcDateUtils.getCurrentDate();
        Date date_src = (Date)getModel().getValue("date_src");
        if (isBetween(curDate, (Date)getModel().getValue("bizdate_src"), date_src, true)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "bizdate", curDate);
        } else {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "bizdate", null);
        }
        // Because this is a plain setValue, the spotrate_dey case recomputes pips. For example, an
        // exrate_src of 6.5000 copied here gives a difference of 0 and so pips of 0 under the
        // default method.
        getModel().setValue("spotrate_dey", getModel().getValue("exrate_src"));
        setAmt_PL();
        setBaseInfo_PL(tradebill);
    }

    /**
     * The swap expiry date may range from the operation date up to a bound derived from the source
     * date via TcDateUtils.getLastDay.
     */
    private void setControl_ExpiredDate_ForexSwap(){
        Date opdate = (Date) getModel().getValue("bizdate");
        Date srcdate = (Date) getModel().getValue("date_src");
        DateEdit dateEdit = (DateEdit)getView().getControl("expireddate");
        dateEdit.setMinDate(opdate);
        dateEdit.setMaxDate(TcDateUtils.getLastDay(srcdate, 1));
    }

    /**
     * The swap P&L settle date must lie between the operation date and the source date itself.
     */
    private void setControl_SettleDate_ForexSwap(){
        Date opdate = (Date) getModel().getValue("bizdate");
        Date srcdate = (Date) getModel().getValue("date_src");
        DateEdit settleDateEdit = (DateEdit)getView().getControl("plsettledate");
        settleDateEdit.setMinDate(opdate);
        settleDateEdit.setMaxDate(srcdate);
    }

    /**
     * The operation date cannot precede the source trade's business date.
     */
    private void setControl_BizDate_ForexSwap(){
        DateEdit dateEdit = (DateEdit)getView().getControl("bizdate");
        Date bizdate =  (Date)getModel().getValue("bizdate_src");
        Date srcdate = (Date) getModel().getValue("date_src");
        dateEdit.setMinDate(bizdate);
        dateEdit.setMaxDate(TcDateUtils.getLastDay(srcdate, 1));
    }

    private void initControl_ForexSwap(){
        setControl_BizDate_ForexSwap();
        setControl_ExpiredDate_ForexSwap();
        setControl_SettleDate_ForexSwap();
        // Swaps hide the date-range switch, so only the single expiry picker is used for them.
        getView().setVisible(Boolean.FALSE, new String[] {"isdaterange"});
        setExecExRateTitle();
        ComboEdit comboEdit = (ComboEdit)this.getControl("exratecalmtd");
        List<ComboItem> data = new ArrayList<>();
        data.add(new ComboItem(new LocaleString(ExRateCalMethodEnum.SrcMinusSwapPips.getName()),ExRateCalMethodEnum.SrcMinusSwapPips.getValue()));
        data.add(new ComboItem(new LocaleString(ExRateCalMethodEnum.RatePlusFwdPips.getName()),ExRateCalMethodEnum.RatePlusFwdPips.getValue()));
        comboEdit.setComboItems(data);
        initControl_PL();
    }

    /**
     * Forwards get the same two rate methods as swaps but keep the date-range switch visible.
     */
    private void initControl_ForexFwd(){
        setExecExRateTitle();
        setControl_BizDate_ForexFwd();
        setControl_ExpiredDate_ForexFwd();
        setControl_SettleDate_ForexFwd();
        ComboEdit comboEdit = (ComboEdit)this.getControl("exratecalmtd");
        List<ComboItem> data = new ArrayList<>();
        data.add(new ComboItem(new LocaleString(ExRateCalMethodEnum.SrcMinusSwapPips.getName()),ExRateCalMethodEnum.SrcMinusSwapPips.getValue()));
        data.add(new ComboItem(new LocaleString(ExRateCalMethodEnum.RatePlusFwdPips.getName()), ExRateCalMethodEnum.RatePlusFwdPips.getValue()));
        comboEdit.setComboItems(data);
        initControl_PL();
    }

    private void setControl_BizDate_ForexFwd(){
        DateEdit bizdateEdit = (DateEdit)this.getView().getControl("bizdate");
        bizdateEdit.setMinDate((Date)getModel().getValue("bizdate_src"));
        bizdateEdit.setMaxDate(TcDateUtils.getLastDay(getDeyDateSrc_ForexFwd(),1));
    }

    /**
     * 设置执行远期汇率的标题
     */
    private void setExecExRateTitle(){
        // For the source-minus-swap-pips method, both the first branch and the else branch run:
        // the caption changes and the P&L group is hidden and emptied. An empty method only
        // reaches the else branch.
        String exrateCalMtd = (String) getModel().getValue("exratecalmtd");
        DecimalEdit exrateEdit = (DecimalEdit)this.getView().getControl("execexrate");
        if (ExRateCalMethodEnum.SrcMinusSwapPips.getValue().equals(exrateCalMtd)){
            exrateEdit.setCaption(new LocaleString(ResManager.loadKDString("参考提前汇率", "ForexFwdBeforeEdit_1", "tmc-tm-formplugin", new Object[0])));
            this.getView().setVisible(Boolean.FALSE,new String[]{"plsettledate"});
        }
        if (ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(exrateCalMtd)){
            exrateEdit.setCaption(new LocaleString(ResManager.loadKDString("平仓远期汇率","FlatFwdExrate","tmc-tm-formplugin", new Object[0])));
            this.getView().setVisible(Boolean.TRUE,new String[]{"fp_pnl","plsettledate"});
        }else {
            this.getView().setVisible(Boolean.FALSE,new String[]{"fp_pnl"});
            getModel().setValue("plsettledate", null);
            getModel().setValue("plamt", null);
            getModel().setValue("baseplamt", null);
            getModel().setValue("baseexrate", null);
        }
    }

    private void initDefault_ForexFwd(){
        if (OperationStatus.ADDNEW.getValue() == this.getView().getFormShowParameter().getStatus().getValue()) {
            setDefault_ForexFwd();
        }
    }

    /**
     * 远期交易，设置默认值：<br/>
     * 汇率计算方式：原汇率减掉期点
     * 执行日期：当前操作日期，若不在区间则为空
     */
    private void setDefault_ForexFwd(){
        // Same defaulting as for swaps, except the upper bound for today's date comes from
        // getDeyDateSrc_ForexFwd instead of date_src.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "exratecalmtd", ExRateCalMethodEnum.SrcMinusSwapPips.getValue());
        DynamicObject tradebill = (DynamicObject)getModel().getValue("tradebill");
        Date bizdate = (Date)getModel().getValue("bizdate_src");
        Date deydate = getDeyDateSrc_ForexFwd();
        Date curdate = TcDateUtils.getCurrentDate();
        if (isBetween(curdate, bizdate, deydate, true)){
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "bizdate", curdate);
        } else{
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "bizdate", null);
        }
        getModel().setValue("spotrate_dey", getModel().getValue("exrate_src"));
        setAmt_PL();
        setBaseInfo_PL(tradebill);
    }

    private void setBeforeExrateByDate(){
        DynamicObject tradebill = (DynamicObject)getModel().getValue("tradebill");
        Date bizdate = (Date)getModel().getValue("bizdate");
        String operate = (String) getModel().getValue("operate");
        // The delivery rate comes from BusinessBillHelper.getExRate for the operation date and
        // delivery date, with the swap far-leg flag. Setting it normally then re-runs pips and the
        // P&L amount through propertyChanged.
        getModel().setValue("spotrate_dey",BusinessBillHelper.getExRate(tradebill, bizdate, this.getDeyDate_ForexFwd(), BusinessBillHelper.isSwapFar(operate)));
    }

    private void setExecExrateByDate(){
        String exrateCalMtd = (String) getModel().getValue("exratecalmtd");
        // An execution rate is loaded only for rate-plus-forward-pips, using the source delivery
        // date and the opposite far-leg flag. Other methods get zero silently.
        if (ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(exrateCalMtd)){
            DynamicObject tradebill = (DynamicObject)getModel().getValue("tradebill");
            Date bizdate = (Date)getModel().getValue("bizdate");
            String operate = (String) getModel().getValue("operate");
            getModel().setValue("execexrate",BusinessBillHelper.getExRate(tradebill, bizdate, this.getDeyDateSrc_ForexFwd(), !BusinessBillHelper.isSwapFar(operate)));
        } else {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "execexrate", BigDecimal.ZERO);
        }
    }

    private void setPipsByExRate(){
        String exrateCalMtd = (String) getModel().getValue("exratecalmtd");
        // Pips are the reference rate minus the delivery rate, scaled by Constants.TEN_THOUSAND.
        // The reference is exrate_src under source-minus and execexrate under rate-plus. For
        // example, 6.5200 against 6.5000 is a 0.0200 difference before scaling.
        if (ExRateCalMethodEnum.SrcMinusSwapPips.getValue().equals(exrateCalMtd)) {
            BigDecimal fwdExrate = (BigDecimal)getModel().getValue("exrate_src");
            BigDecimal beforeExrate = (BigDecimal)getModel().getValue("spotrate_dey");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "pips", fwdExrate.subtract(beforeExrate).multiply(Constants.TEN_THOUSAND));
        }
        if (ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(exrateCalMtd)) {
            BigDecimal fwdExrate = (BigDecimal)getModel().getValue("execexrate");
            BigDecimal beforeExrate = (BigDecimal)getModel().getValue("spotrate_dey");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "pips", fwdExrate.subtract(beforeExrate).multiply(Constants.TEN_THOUSAND));
        }
    }

    private void pipsChangedEvt() {
        String exrateCalMtd = (String) getModel().getValue("exratecalmtd");
        if (ExRateCalMethodEnum.SrcMinusSwapPips.getValue().equals(exrateCalMtd)) {
            BigDecimal fwdExrate = (BigDecimal)getModel().getValue("exrate_src");
            BigDecimal pips = (BigDecimal)getModel().getValue("pips");
            // This inverts setPipsByExRate: pips are unscaled at 10 decimals with rounding mode 4
            // (half-up), and subtracted from the source rate to give the delivery rate.
            BigDecimal beforeExrate = fwdExrate.subtract(pips.divide(Constants.TEN_THOUSAND, 10, 4));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "spotrate_dey", beforeExrate);
        }
        if (ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(exrateCalMtd)) {
            BigDecimal beforeExrate = (BigDecimal)getModel().getValue("spotrate_dey");
            BigDecimal pips = (BigDecimal)getModel().getValue("pips");
            // Under rate-plus, the unscaled pips are added to the delivery rate to give the
            // execution rate instead.
            BigDecimal execExrate = beforeExrate.add(pips.divide(Constants.TEN_THOUSAND, 10, 4));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "execexrate", execExrate);
        }
    }

    private void setAmt_PL(){
        String exrateCalMtd = (String) getModel().getValue("exratecalmtd");
        // An empty method clears the amount. Source-minus leaves it untouched here, since
        // setExecExRateTitle already empties it for that method.
        if (EmptyUtil.isEmpty(exrateCalMtd)){
            getModel().setValue("plamt", null);
        }else if (ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(exrateCalMtd)){
            BigDecimal execExrate = (BigDecimal) getModel().getValue("execexrate");
            BigDecimal fwdExrate = (BigDecimal) getModel().getValue("exrate_src");
            BigDecimal plAmt = calAmt_PL(execExrate, fwdExrate);
            String operate = (String) getModel().getValue("operate");
            // The far leg of a swap books the opposite sign of the calculated amount.
            if (BusinessBillHelper.isSwapFar(operate)){
                plAmt = plAmt.negate();
            }
            plAmt = dealPlAmt_PlCurrencyNotSrc(plAmt);
            // A plain setValue, so the plamt case then refreshes baseplamt.
            getModel().setValue("plamt",plAmt);
        }
    }

    /**
     * 根据提前日期获得结算日期
     */
    private void setAdjDate(String dateProp, String adjDateProp){
        // A filled date is moved onto a working day using the trade bill's calendar and adjust
        // method; an empty date clears the target field. dateadjustmethod must hold an
        // AdjustMethodEnum constant name, or valueOf throws.
        Date date = (Date)getModel().getValue(dateProp);
        if (EmptyUtil.isNoEmpty(date)){
            DynamicObject tradeBill = (DynamicObject)getModel().getValue("tradebill");
            DynamicObjectCollection wc = tradeBill.getDynamicObjectCollection("workcalendar");
            String adjMethod = tradeBill.getString("dateadjustmethod");
            Date adjDate = TradeBusinessHelper
                    .callAdjustSettleDate(wc, date, AdjustMethodEnum.valueOf(adjMethod));
            getModel().setValue(adjDateProp,adjDate);
        }else {
            getModel().setValue(adjDateProp,null);
        }
    }

    /**
     * The forward P&L settle date may range from the operation date up to the source delivery
     * date.
     */
    private void setControl_SettleDate_ForexFwd(){
        Date bizdate = (Date)getModel().getValue("bizdate");
        Date rightdate = getDeyDateSrc_ForexFwd();
        DateEdit edit = (DateEdit) getView().getControl("plsettledate");
        edit.setMinDate(bizdate);
        edit.setMaxDate(rightdate);
    }

    private void setControl_ExpiredDate_ForexFwd() {
        Date bizdate = (Date) getModel().getValue("bizdate");
        Date rightdate = getDeyDateSrc_ForexFwd();
        // The range picker and the single picker each get the same bounds. The upper bound is left
        // unset when the source delivery date is empty.
        boolean isDateRange = (boolean) getModel().getValue("isdaterange");
        if (isDateRange) {
            DateRangeEdit edit = (DateRangeEdit) getView().getControl("expiredrange");
            edit.setMinDate(bizdate);
            if (EmptyUtil.isNoEmpty(rightdate)) {
                edit.setMaxDate(TcDateUtils.getLastDay(rightdate, 1));
            }
        } else {
            DateEdit edit = (DateEdit) getView().getControl("expireddate");
            edit.setMinDate(bizdate);
            if (EmptyUtil.isNoEmpty(rightdate)) {
                edit.setMaxDate(TcDateUtils.getLastDay(rightdate, 1));
            }
        }
    }

    private void setBaseexratePl(){
        DynamicObject tradebill = (DynamicObject)getModel().getValue("tradebill");
        // The price rule is loaded by id and entity type name to reach its forexquote reference,
        // which supplies the quote id for the market lookup.
        DynamicObject priceRule =
                 BusinessDataServiceHelper.loadSingle(tradebill.getDynamicObject("pricerule").get("id"),
                tradebill.getDynamicObject("pricerule").getDataEntityType().getName());
        Long fqId = priceRule.getDynamicObject("forexquote").getLong("id");
        String fxQuote = (String)getModel().getValue("basefq");
        // Nothing is set when no base quote is chosen, or when the P&L currency is empty.
        if (EmptyUtil.isNoEmpty(fxQuote)){
            ForexQuoteInfo fxInfo = MarketDataServiceHelper.getForexQuoteInfo(fqId, fxQuote, (Date)getModel().getValue("bizdate"), null);
            DynamicObject currencyPl = (DynamicObject) getModel().getValue("plcurrency");
            if (currencyPl != null){
                // If the quote pair text starts with the P&L currency number, the buy price is
                // used, otherwise the sell price. For example, a pair "USDCNY" with P&L currency
                // "USD" takes the buy price.
                if (fxInfo.getFxquote().startsWith(currencyPl.getString("number"))){
                    getModel().setValue("baseexrate", fxInfo.getBuyPrice());
                }else {
                    getModel().setValue("baseexrate",fxInfo.getSellPrice());
                }
            }
        }
    }
}
