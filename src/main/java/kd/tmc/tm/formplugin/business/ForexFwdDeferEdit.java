/*
 * Form logic for a deferral bill raised against a forex forward or forex swap trade. When data is
 * bound, it picks forward or swap handling from the source entity type. For new bills it sets
 * default values, and it always sets the date-picker bounds and the rate-method dropdown. After
 * that, propertyChanged keeps the deferral rate, execution rate, pips, P&L amount, P&L currency
 * and the expiry and delivery dates consistent with each other, all through the shared data model.
 * Writes made with setValue can run further propertyChanged cases. Writes made through
 * setValWithoutPropChgEvt stop the cascade, which keeps two-way rate and pips formulas from
 * looping.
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
 * Relies on helpers from BizBillEdit, such as getSrcEntityType, isBetween, calAmt_PL,
 * calBaseAmt_PL, initControl_PL and the forward deferral-date getters.
 */
public class ForexFwdDeferEdit extends BizBillEdit {

    @Override
    public void beforeBindData(EventObject e) {
        // The parent's binding runs first, so the model fields read below, such as tradebill and
        // the source dates, are already filled.
        super.beforeBindData(e);
        String srcEntityType = getSrcEntityType();
        // The two checks are independent, and a source type that matches neither gets no defaults
        // and no control setup.
        if ("tm_forex_forward".equals(srcEntityType)) {
            initDefault_ForexFwd();
            initControl_ForexFwd();

        }
        if ("tm_forex_swaps".equals(srcEntityType)) {
            initDefault_ForexSwap();
            initControl_ForexSwap();

        }
    }

    private void initDefault_ForexSwap() {
        // Defaults are applied only when the form opens in add-new status, so bills that are
        // edited or viewed keep their saved values.
        if (OperationStatus.ADDNEW.getValue() == getView().getFormShowParameter().getStatus().getValue()) {
            setDefault_ForexSwap();

        }
    }

    private void setDefault_ForexSwap() {
        // 默认计算方式-源合约汇率+掉期升贴水点数
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "exratecalmtd", ExRateCalMethodEnum.SrcPlusSwapPips.getValue());

        // 默认业务日期-当前日期（根据当前日期计算）
        DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");
        // Business date defaults to today only when isBetween places today within the source
        // business date and source date; otherwise it is left empty for the user to choose.
        Date curDate = TcDateUtils.getCurrentDate();
        Date date_src = (Date) getModel().getValue("date_src");
        if (isBetween(curDate, (Date) getModel().getValue("bizdate_src"), date_src, false)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "bizdate", curDate);
        } else {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "bizdate", null);
        }

        // 默认递延汇率-源合约汇率、默认损益金额
        getModel().setValue("spotrate_dey", getModel().getValue("exrate_src"));
        // With the default method just set to SrcPlusSwapPips, setAmt_PL writes nothing, because
        // it only computes P&L for RatePlusFwdPips.
        setAmt_PL();
        setBaseInfo_PL(tradebill);
    }

    private void initControl_ForexSwap() {
        // 业务日期、截止日期、清算日期
        setControl_BizDate_ForexSwap();
        setControl_ExpiredDate_ForexSwap();
        setControl_SettleDate_ForexSwap();

        // 是否期间递延
        getView().setVisible(false, new String[]{"isdaterange"});

        // 执行汇率标题
        setExexExRateTitle();
        // 执行汇率计算下拉框
        ComboEdit comboEdit = getControl("exratecalmtd");
        // Only these two calculation methods are offered; the forward setup builds the same list.
        List<ComboItem> data = new ArrayList<>();
        data.add(new ComboItem(new LocaleString(ExRateCalMethodEnum.SrcPlusSwapPips.getName()),
                ExRateCalMethodEnum.SrcPlusSwapPips.getValue()));
        data.add(new ComboItem(new LocaleString(ExRateCalMethodEnum.RatePlusFwdPips.getName()),
                ExRateCalMethodEnum.RatePlusFwdPips.getValue()));
        comboEdit.setComboItems(data);

        // Shared P&L control setup from the parent runs after the rate controls are configured.
        initControl_PL();
    }

    /**
     * 设置业务日期的开始结束日期
     */
    private void setControl_BizDate_ForexSwap() {
        DateEdit dateEdit = getView().getControl("bizdate");
        Date bizdate = (Date) getModel().getValue("bizdate_src");
        Date srcdate = (Date) getModel().getValue("date_src");
        // Business date is limited to the range from the source business date to the source date.
        dateEdit.setMinDate(bizdate);
        dateEdit.setMaxDate(srcdate);
    }

    private void setControl_ExpiredDate_ForexSwap() {
        Date deydate = (Date) getModel().getValue("date_src");
        // The earliest allowed expiry is one day after date_src, as computed by getNextDay, so a
        // deferral cannot end on or before the source date.
        Date mindate = TcDateUtils.getNextDay(deydate, 1);
        DateEdit dateEdit = getView().getControl("expireddate");
        dateEdit.setMinDate(mindate);
    }

    private void setControl_SettleDate_ForexFwd() {
        Date opdate = (Date) getModel().getValue("bizdate");
        // The source end date takes precedence, and date_src is used only when enddate_src is
        // empty.
        Date deydate = getModel().getValue("enddate_src") != null
                ? (Date) getModel().getValue("enddate_src") : (Date) getModel().getValue("date_src");
        DateEdit settleDateEdit = getView().getControl("plsettledate");
        // Settlement date must fall between the current business date and the source deferral
        // date, and these bounds are refreshed whenever bizdate changes.
        settleDateEdit.setMinDate(opdate);
        settleDateEdit.setMaxDate(deydate);
    }

    private void setControl_SettleDate_ForexSwap() {
        Date opdate = (Date) getModel().getValue("bizdate");
        Date deydate = (Date) getModel().getValue("date_src");
        DateEdit settleDateEdit = getView().getControl("plsettledate");
        settleDateEdit.setMinDate(opdate);
        settleDateEdit.setMaxDate(deydate);
    }

    private void setExexExRateTitle() {
        String exrateCalMtd = (String) getModel().getValue("exratecalmtd");
        DecimalEdit exrateEdit = getView().getControl("execexrate");
        // The caption changes only for the two known methods; any other value keeps the current
        // caption but still goes to the hiding branch below.
        if (ExRateCalMethodEnum.SrcPlusSwapPips.getValue().equals(exrateCalMtd)) {
            exrateEdit.setCaption(new LocaleString(ResManager.loadKDString("参考展期汇率", "ForexFwdDeferEdit_1", "tmc-tm-formplugin", new Object[0])));
        }
        if (ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(exrateCalMtd)) {
            exrateEdit.setCaption(new LocaleString(ResManager.loadKDString("平仓远期汇率", "FlatFwdExrate", "tmc-tm-formplugin", new Object[0])));
            getView().setVisible(true, new String[]{"fp_pnl"});
        } else {
            getView().setVisible(false, new String[]{"fp_pnl"});
            getModel().setValue("plsettledate", null);
            getModel().setValue("plamt", null);
            getModel().setValue("baseplamt", null);
            getModel().setValue("baseexrate", null);
        }
    }

    // 初始化远期控件
    private void initControl_ForexFwd() {
        // 设置业务时间
        setControl_BizDate_ForexFwd();
        // 设置截止时间
        setControl_ExpiredDate_ForexFwd();
        // 设置清算时间
        setControl_SettleDate_ForexFwd();

        // 执行汇率标题
        setExexExRateTitle();

        // Same two-item method list as for swaps.
        ComboEdit comboEdit = getControl("exratecalmtd");
        List<ComboItem> data = new ArrayList<>();
        data.add(new ComboItem(new LocaleString(ExRateCalMethodEnum.SrcPlusSwapPips.getName()),
                ExRateCalMethodEnum.SrcPlusSwapPips.getValue()));
        data.add(new ComboItem(new LocaleString(ExRateCalMethodEnum.RatePlusFwdPips.getName()),
                ExRateCalMethodEnum.RatePlusFwdPips.getValue()));
        comboEdit.setComboItems(data);

        initControl_PL();
    }

    /**
     * 设置业务日期的开始结束日期
     */
    private void setControl_BizDate_ForexFwd() {
        // Unlike swaps, the upper bound comes from getDeyDateSrc_ForexFwd rather than directly
        // from date_src.
        Date usedDate = getDeyDateSrc_ForexFwd();
        DateEdit bizdateEdit = getView().getControl("bizdate");
        bizdateEdit.setMinDate((Date) getModel().getValue("bizdate_src"));
        bizdateEdit.setMaxDate(usedDate);
    }

    private void initDefault_ForexFwd() {
        if (OperationStatus.ADDNEW.getValue() == getView().getFormShowParameter().getStatus().getValue()) {
            setDefault_ForexFwd();
        }
    }

    private void setDefault_ForexFwd() {
        // 默认计算方式-源合约汇率+掉期点数
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "exratecalmtd", ExRateCalMethodEnum.SrcPlusSwapPips.getValue());
        DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");
        // Same business-date defaulting as for swaps, but checked against the forward's source
        // deferral date.
        Date deydate = getDeyDateSrc_ForexFwd();
        Date curdate = TcDateUtils.getCurrentDate();
        if (isBetween(curdate, (Date) getModel().getValue("bizdate_src"), deydate, false)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "bizdate", curdate);
        } else {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "bizdate", null);
        }

        // 默认递延汇率-源合约汇率、默认损益金额
        getModel().setValue("spotrate_dey", getModel().getValue("exrate_src"));
        setAmt_PL();
        setBaseInfo_PL(tradebill);
    }

    private void setViewSettleDate() {
        String exrateCalMtd = (String) getModel().getValue("exratecalmtd");
        // Visibility changes only for the two known methods; any other value leaves the settlement
        // date field as it is.
        if (ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(exrateCalMtd)) {
            getView().setVisible(true, new String[]{"plsettledate"});
        }
        if (ExRateCalMethodEnum.SrcPlusSwapPips.getValue().equals(exrateCalMtd)) {
            getView().setVisible(false, new String[]{"plsettledate"});
        }
    }

    /**
     * 执行汇率，即平仓远期汇率
     */
    private void setExecExrateByDate() {
        String exrateCalMtd = (String) getModel().getValue("exratecalmtd");
        if (ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(exrateCalMtd)) {
            DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");
            Date bizdate = (Date) getModel().getValue("bizdate");
            String operate = (String) getModel().getValue("operate");
            // Looks up the rate up to the source deferral date, passing the negation of
            // isSwapFar(operate); setDeferExrateByDate passes the same flag without negation.
            BigDecimal exRate = BusinessBillHelper.getExRate(tradebill, bizdate, getDeyDateSrc_ForexFwd(), !BusinessBillHelper.isSwapFar(operate));
            // setValue runs the execexrate case, which refreshes P&L and pips.
            getModel().setValue("execexrate", exRate);
        } else {
            // Outside RatePlusFwdPips the execution rate is forced to zero without an event, so no
            // P&L or pips recalculation follows.
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "execexrate", BigDecimal.ZERO);
        }
    }

    /**
     * 平仓日变化带动递延汇率变化
     */
    private void setDeferExrateByDate() {
        DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");
        Date bizdate = (Date) getModel().getValue("bizdate");
        String operate = (String) getModel().getValue("operate");
        // Uses getDeyDate_ForexFwd, the deferral end date, rather than the source deferral date
        // used for the execution rate.
        BigDecimal deferExrate = BusinessBillHelper.getExRate(tradebill, bizdate, getDeyDate_ForexFwd(),
                BusinessBillHelper.isSwapFar(operate));
        // setValue runs the spotrate_dey case, which refreshes P&L and pips.
        getModel().setValue("spotrate_dey", deferExrate);
    }


    private void setPipsByExRate() {
        String exRateCalMtd = (String) getModel().getValue("exratecalmtd");
        if (ExRateCalMethodEnum.SrcPlusSwapPips.getValue().equals(exRateCalMtd)) {
            BigDecimal fwdRate = (BigDecimal) getModel().getValue("exrate_src");
            BigDecimal deferExrate = (BigDecimal) getModel().getValue("spotrate_dey");
            // Pips equal the deferral rate minus the source rate times ten thousand, e.g. (6.5200
            // − 6.5000) × 10000 = 200. Both rates must be set, and the write carries no event so
            // the pips case does not back-solve the rate again.
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "pips", deferExrate.subtract(fwdRate).multiply(Constants.TEN_THOUSAND));
        }
        if (ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(exRateCalMtd)) {
            BigDecimal execExrate = (BigDecimal) getModel().getValue("execexrate");
            BigDecimal deferExrate = (BigDecimal) getModel().getValue("spotrate_dey");
            // Same pips formula as above, but measured against the execution rate instead of the
            // source rate.
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "pips", deferExrate.subtract(execExrate).multiply(Constants.TEN_THOUSAND));
        }
    }

    private void setAmt_PL() {
        String exrateCalMtd = (String) getModel().getValue("exratecalmtd");
        // With no method chosen there is nothing to compute, and plamt is left as it is.
        if (EmptyUtil.isEmpty(exrateCalMtd)) {
            return;
        }
        if (ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(exrateCalMtd)) {
            BigDecimal execExrate = (BigDecimal) getModel().getValue("execexrate");
            BigDecimal fwdExrate = (BigDecimal) getModel().getValue("exrate_src");
            BigDecimal plAmt = calAmt_PL(execExrate, fwdExrate);
            String operate = (String) getModel().getValue("operate");
            // For the far leg of a swap the P&L sign is reversed.
            if (BusinessBillHelper.isSwapFar(operate)) {
                plAmt = plAmt.negate();
            }
            // The parent adjusts the amount when the P&L currency differs from the source
            // currency.
            plAmt = dealPlAmt_PlCurrencyNotSrc(plAmt);
            // setValue runs the plamt case, which recalculates the base-currency P&L.
            getModel().setValue("plamt", plAmt);

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        // Every property change reads the trade bill and its protection type, so both must be
        // present for any case to run.
        DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");
        DynamicObject protectType = tradebill.getDynamicObject("protecttype");

        switch (propName) {
            case "bizamt1":
                setAmt_PL();
                break;
            case "plamt":
            case "baseexrate":
                // Base P&L is recalculated whenever either of its inputs changes.
                getModel().setValue("baseplamt", calBaseAmt_PL());
                break;
            case "spotrate_dey":
            case "exrate_src":
            case "execexrate":
                setAmt_PL();
                setPipsByExRate();
                break;
            // The order matters: the P&L currency is set before setBaseexratePl reads it, and the
            // deferral and execution rates are refreshed before pips are computed from them.
            case "exratecalmtd":
                setPlCurrency(tradebill);
                setExexExRateTitle();
                setDeferExrateByDate();
                setExecExrateByDate();
                setPipsByExRate();
                setViewSettleDate();
                if (ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(getModel().getValue("exratecalmtd"))) {
                    // Under RatePlusFwdPips the settlement date follows the business date, and the
                    // base exchange rate is then loaded for it.
                    getModel().setValue("plsettledate", getModel().getValue("bizdate"));
                    setBaseexratePl();
                }
                break;
            case "pips":
                // Pips take priority here: they back-solve a rate first, then the parent's
                // spotRateChange and the P&L recalculation run on the updated rates.
                pipsChangedEvt();
                spotRateChange();
                setAmt_PL();
                break;
            case "expireddate":
                // Each expiry field drives its matching delivery field through the trade's working
                // calendar.
                setAdjDate(propName, "deliverydate");
                break;
            case "expired_start":
                setAdjDate(propName, "deydate_start");
                break;
            case "expired_end":
                setAdjDate(propName, "deydate_end");
                break;
            case "bizdate":
                if (ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(getModel().getValue("exratecalmtd"))) {
                    getModel().setValue("plsettledate", getModel().getValue("bizdate"));
                }
                // The product is chosen from the trade's protection type id, and the settlement
                // bounds are redrawn because their minimum is the business date.
                if (ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id"))) {
                    setControl_ExpiredDate_ForexSwap();
                    setControl_SettleDate_ForexSwap();
                }
                if (ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))) {
                    setControl_ExpiredDate_ForexFwd();
                    setControl_SettleDate_ForexFwd();
                }
                setDeferExrateByDate();
                setExecExrateByDate();
                // Rates are refreshed first, then the expiry and delivery dates are cleared
                // without events so they must be chosen again for the new business date.
                clearDeliveryDate();
                break;
            case "deliverydate":
                // In single-date mode the delivery date drives the deferral rate; in range mode
                // the end of the delivery range does.
                if (!(Boolean) getModel().getValue("isdaterange")) {
                    setDeferExrateByDate();
                }
                break;
            case "deydate_end":
                if ((Boolean) getModel().getValue("isdaterange")) {
                    setDeferExrateByDate();
                }
                break;
            case "bizrecordid":
                // Old dates and the old execution rate are cleared before the defaults and
                // controls for the newly picked record are applied.
                clear();
                if (ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id"))) {
                    setDefault_ForexSwap();
                    initControl_ForexSwap();
                }
                if (ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))) {
                    setDefault_ForexFwd();
                    initControl_ForexFwd();
                }
                break;
            case "date_src":
                if (ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id"))) {
                    setControl_BizDate_ForexSwap();
                    setControl_ExpiredDate_ForexSwap();
                }
                if (ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))) {
                    setControl_BizDate_ForexFwd();
                    setControl_ExpiredDate_ForexFwd();
                }
                setExecExrateByDate();
                break;
            case "isdaterange":
                // Sets the minimum date on whichever control the new mode uses; this forward
                // helper also runs for swaps.
                setControl_ExpiredDate_ForexFwd();
                if ((Boolean) getModel().getValue("isdaterange")) {
                    // Clearing through setValue runs setAdjDate, which also empties the matching
                    // delivery date.
                    getModel().setValue("expireddate", null);
                } else {
                    getModel().setValue("expired_start", null);
                    getModel().setValue("expired_end", null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 清除截止日期和交割日期
     */
    private void clearDeliveryDate() {
        // All fields are cleared without events, so no adjusted-date cascade runs, and the two
        // range controls are then refreshed in the view.
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "expireddate", null);
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "expired_start", null);
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "expired_end", null);
        getView().updateView("expiredrange");
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "deliverydate", null);
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "deydate_start", null);
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "deydate_end", null);
        getView().updateView("deliveryrange");
    }

    /**
     * 清除交割日、清算日、执行汇率
     */
    private void clear() {
        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("expireddate", null);
        paramMap.put("expired_start", null);
        paramMap.put("expired_end", null);
        paramMap.put("deliverydate", null);
        paramMap.put("deydate_start", null);
        paramMap.put("deydate_end", null);
        paramMap.put("plsettledate", null);
        // The execution rate is reset to zero rather than null.
        paramMap.put("execexrate", BigDecimal.ZERO);
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), paramMap);
        getView().updateView("expiredrange");
        getView().updateView("deliveryrange");
    }

    /**
     * 点数变化，反算递延汇率或执行汇率
     */
    private void pipsChangedEvt() {
        String exrateCalMtd = (String) getModel().getValue("exratecalmtd");
        // 掉期点数优先
        if (ExRateCalMethodEnum.SrcPlusSwapPips.getValue().equals(exrateCalMtd)) {
            BigDecimal fwdExrate = (BigDecimal) getModel().getValue("exrate_src");
            BigDecimal pips = (BigDecimal) getModel().getValue("pips");
            // Inverse of setPipsByExRate: the deferral rate equals the source rate plus pips
            // divided by ten thousand, rounded half-up to 10 decimals, e.g. 6.5000 + 200/10000 =
            // 6.5200.
            BigDecimal deferExrate = fwdExrate.add(pips.divide(Constants.TEN_THOUSAND, 10, BigDecimal.ROUND_HALF_UP));
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "spotrate_dey", deferExrate);
        }
        // 递延汇率优先，执行汇率反算
        if (ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(exrateCalMtd)) {
            BigDecimal deferExrate = (BigDecimal) getModel().getValue("spotrate_dey");
            BigDecimal pips = (BigDecimal) getModel().getValue("pips");
            // Under RatePlusFwdPips the deferral rate is kept and the execution rate is
            // back-solved, e.g. 6.5200 − 200/10000 = 6.5000.
            BigDecimal execExrate = deferExrate.subtract(pips.divide(Constants.TEN_THOUSAND, 10, BigDecimal.ROUND_HALF_UP));
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "execexrate", execExrate);
        }
    }

    /**
     * 根据展期计算方式设置损益币别
     * @param tradebill
     */
    private void setPlCurrency(DynamicObject tradebill) {
        if (ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(getModel().getValue("exratecalmtd"))) {
            // A non-deliverable trade settles its P&L in the settlement currency; any other
            // delivery way uses the sell currency.
            if (DeliveryWayEnum.non_deliverable.getValue().equals(tradebill.get("deliveryway"))) {
                getModel().setValue("plcurrency", tradebill.get("settlecurrency"));
            } else {
                getModel().setValue("plcurrency", tradebill.get("sellcurrency"));
            }
        } else {
            getModel().setValue("plcurrency", null);
        }
    }

    /**
     * 展期调整交割日
     * 
     * @param dateProp
     * @param adjDateProp
     */
    private void setAdjDate(String dateProp, String adjDateProp) {
        Date expiredDate = (Date) getModel().getValue(dateProp);
        // An empty source date clears the adjusted date instead of calling the calendar.
        if (EmptyUtil.isNoEmpty(expiredDate)) {
            DynamicObject tradeBill = (DynamicObject) getModel().getValue("tradebill");
            DynamicObjectCollection wc = tradeBill.getDynamicObjectCollection("workcalendar");
            String adjMethod = tradeBill.getString("dateadjustmethod");
            // AdjustMethodEnum.valueOf throws if the stored adjustment method is null or does not
            // match a constant name.
            Date deliveryDate = TradeBusinessHelper.callAdjustSettleDate(wc, expiredDate, AdjustMethodEnum.valueOf(adjMethod));
            getModel().setValue(adjDateProp, deliveryDate);
        } else {
            getModel().setValue(adjDateProp, null);
        }
    }

    /**
     * 设置展期截止日期的最小日期
     */
    private void setControl_ExpiredDate_ForexFwd() {
        Date deydate = (Date) getModel().getValue("date_src");
        Date mindate = TcDateUtils.getNextDay(deydate, 1);
        boolean isDateRange = (Boolean) getModel().getValue("isdaterange");
        // The mode decides which control gets the bound: the date-range control when isdaterange
        // is set, the single date control otherwise.
        if (isDateRange) {
            DateRangeEdit edit = getView().getControl("expiredrange");
            edit.setMinDate(mindate);
        } else {
            DateEdit edit = getView().getControl("expireddate");
            edit.setMinDate(mindate);
        }
    }

    /**
     * 根据外汇交易单设置折本位汇率
     */
    private void setBaseexratePl() {
        DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");
        // The price rule is reloaded by id and entity name to reach its forexquote reference.
        DynamicObject priceRule = BusinessDataServiceHelper.loadSingle(tradebill.getDynamicObject("pricerule").get("id"),
                tradebill.getDynamicObject("pricerule").getDataEntityType().getName());
        Long fqId = priceRule.getDynamicObject("forexquote").getLong("id");
        String fxQuote = (String) getModel().getValue("basefq");
        // Nothing is loaded when basefq is empty, and the quote is taken as of the business date.
        if (EmptyUtil.isNoEmpty(fxQuote)) {
            ForexQuoteInfo fxInfo = MarketDataServiceHelper.getForexQuoteInfo(fqId, fxQuote, (Date) getModel().getValue("bizdate"), null);

            DynamicObject currencyPl = (DynamicObject) getModel().getValue("plcurrency");
            if (currencyPl != null) {
                // If the quote code begins with the P&L currency number, the buy price is used,
                // otherwise the sell price; e.g. quote USDCNY with P&L currency USD gives the buy
                // price. With no P&L currency, baseexrate is left unchanged.
                if (fxInfo.getFxquote().startsWith(currencyPl.getString("number"))) {
                    getModel().setValue("baseexrate", fxInfo.getBuyPrice());
                } else {
                    getModel().setValue("baseexrate", fxInfo.getSellPrice());
                }
            }
        }
    }

}
