/*
 * Drives an early-delivery or close-out form for a forex forward or forex swap, keeping its dates,
 * rates, pips and profit-and-loss amount consistent with the source trade in `tradebill`.
 * `beforeBindData` picks forward or swap defaults and date bounds from the source entity type.
 * After that, `propertyChanged` routes each edited field to recalculation chains. Each chain reads
 * the current model values and writes results back. Derived values are written either without
 * change events, to stop the handlers calling each other in a loop, or through `setValue`, so that
 * the `bizdate` and `spotrate_dey` chains run in turn. Which formula applies is always chosen by
 * `exratecalmtd`, either spot minus forward pips or a direct rate.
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
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.enums.ExRateCalMethodEnum;
import kd.tmc.tm.common.helper.BusinessBillHelper;

public class ForexFwdBeDeyEdit extends BizBillEdit {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        String srcEntityType = this.getSrcEntityType();
        // The entity type comes from the inherited `getSrcEntityType`; a source of any other type
        // gets neither defaults nor date bounds here.
        if ("tm_forex_forward".equals(srcEntityType)) {
            initDefault_ForexFwd();
            initControl_ForexFwd();
        }
        if ("tm_forex_swaps".equals(srcEntityType)) {
            initDefault_ForexSwap();
            initControl_ForexSwap();
        }
        // Settle date visibility is applied whatever the source type is; its default only for new bills.
        setViewSettleDate();
        if (OperationStatus.ADDNEW.getValue() == this.getView().getFormShowParameter().getStatus().getValue()) {
            initSettleDate();
        }
    }

    // region 外汇掉期

    private void initDefault_ForexSwap() {
        if (OperationStatus.ADDNEW.getValue() == this.getView().getFormShowParameter().getStatus().getValue()) {
            // 业务日期
            setDefault();
        }
    }

    /**
     * Used both for new bills and after a new `bizrecordid` is picked. It sets `exratecalmtd` to
     * `SrcMinusFwdPips` without events, so none of the `exratecalmtd` handling in
     * `propertyChanged` runs from here.
     */
    private void setDefault() {
        // 执行汇率计算方式
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "exratecalmtd", ExRateCalMethodEnum.SrcMinusFwdPips.getValue());
        DynamicObject tradebill = (DynamicObject) this.getModel().getValue("tradebill");
        // 业务日期
        Date curDate = TcDateUtils.getCurrentDate();
        Date date_src = (Date) this.getModel().getValue("date_src");
        // The business date only defaults to today when the inherited `isBetween` accepts today
        // against `bizdate_src` and `date_src`.
        if (isBetween(curDate, (Date) this.getModel().getValue("bizdate_src"), date_src, true)) {
            // If `bizdate` already equals today, it is cleared without events first, so the
            // `setValue` below changes it from null to today rather than from today to today.
            if (this.getModel().getValue("bizdate") != null && ((Date) this.getModel().getValue("bizdate")).compareTo(curDate) == 0) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "bizdate", null);
            }
            // Going through `setValue` lets the `bizdate` branch of `propertyChanged` reset the
            // delivery date, settle date and rates.
            this.getModel().setValue("bizdate", curDate);

        } else {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "bizdate", null);
            // Outside the window there is no business date, and the spot rate simply copies the
            // source forward rate; `setValue` then triggers the `spotrate_dey` handler to
            // recompute pips and P&L.
            this.getModel().setValue("spotrate_dey", this.getModel().getValue("exrate_src"));
        }

        // The P&L currency must be set before `setAmt_PL`, which reads it back through
        // `getPlCurrency`.
        setPlCurrency(tradebill);
        setAmt_PL();
        setBaseInfo_PL(tradebill);
    }

    private void initControl_ForexSwap() {
        setControl_BizDate_ForexSwap();
        setControl_DeyDate_ForexSwap();
        setControl_SettleDate_ForexSwap();
        setExecExRateTitle();

        // Both product types offer the same two choices, pips-based or direct rate.
        ComboEdit comboEdit = (ComboEdit) this.getControl("exratecalmtd");
        List<ComboItem> data = new ArrayList<>();
        data.add(new ComboItem(new LocaleString(ExRateCalMethodEnum.SrcMinusFwdPips.getName()), ExRateCalMethodEnum.SrcMinusFwdPips.getValue()));
        data.add(new ComboItem(new LocaleString(ExRateCalMethodEnum.Rate.getName()), ExRateCalMethodEnum.Rate.getValue()));
        comboEdit.setComboItems(data);

        initControl_PL();
    }

    // endregion

    // region 外汇远期

    private void initDefault_ForexFwd() {
        if (OperationStatus.ADDNEW.getValue() == this.getView().getFormShowParameter().getStatus().getValue()) {
            // 业务日期
            setDefault();
        }
    }

    private void setExecExRateTitle() {
        String exrateCalMtd = (String) this.getModel().getValue("exratecalmtd");
        DecimalEdit exrateEdit = (DecimalEdit) this.getView().getControl("execexrate");
        // In Rate mode `execexrate` holds the closing forward rate, and in `SrcMinusFwdPips` mode
        // it holds a spot rate, so the caption follows the method.
        if (ExRateCalMethodEnum.Rate.getValue().equals(exrateCalMtd)) {
            exrateEdit.setCaption(new LocaleString(ResManager.loadKDString("平仓远期汇率", "FlatFwdExrate", "tmc-tm-formplugin", new Object[0])));
        }
        if (ExRateCalMethodEnum.SrcMinusFwdPips.getValue().equals(exrateCalMtd)) {
            exrateEdit.setCaption(new LocaleString(ResManager.loadKDString("即期汇率", "ForexFwdBeDeyEdit_1", "tmc-tm-formplugin", new Object[0])));
        }
    }

    private void setControl_BizDate_ForexSwap() {
        DateEdit dateEdit = (DateEdit) this.getView().getControl("bizdate");
        Date bizdate = (Date) this.getModel().getValue("bizdate_src");
        Date srcdate = (Date) this.getModel().getValue("date_src");
        // The swap business date cannot fall before the source business date; the upper bound is
        // derived from `date_src` through `TcDateUtils.getLastDay`.
        dateEdit.setMinDate(bizdate);
        dateEdit.setMaxDate(TcDateUtils.getLastDay(srcdate, 1));
    }

    private void setControl_DeyDate_ForexSwap() {
        DateEdit dateEdit = (DateEdit) this.getView().getControl("deliverydate");
        Date bizdate = (Date) this.getModel().getValue("bizdate");
        Date deydate = (Date) this.getModel().getValue("date_src");
        dateEdit.setMinDate(bizdate);
        // With no source date, the delivery date keeps its lower bound but gets no upper bound.
        if (EmptyUtil.isNoEmpty(deydate)) {
            dateEdit.setMaxDate(TcDateUtils.getLastDay(deydate, 1));
        }
    }

    private void setControl_SettleDate_ForexSwap() {
        Date bizdate = (Date) this.getModel().getValue("bizdate");
        DateEdit dateEdit = (DateEdit) this.getView().getControl("plsettledate");
        Date deydate = (Date) this.getModel().getValue("date_src");
        dateEdit.setMinDate(bizdate);
        dateEdit.setMaxDate(deydate);
    }

    private void setViewSettleDate() {
        String exrateCalMtd = (String) this.getModel().getValue("exratecalmtd");
        // The settle date is shown only in Rate mode; `initSettleDate` fills it only in that mode
        // and clears it in the pips mode.
        if (ExRateCalMethodEnum.Rate.getValue().equals(exrateCalMtd)) {
            this.getView().setVisible(true, "plsettledate");
        }
        if (ExRateCalMethodEnum.SrcMinusFwdPips.getValue().equals(exrateCalMtd)) {
            this.getView().setVisible(false, "plsettledate");
        }
    }

    private void initControl_ForexFwd() {
        setExecExRateTitle();

        // 业务日期
        Date leftDate = (Date) this.getModel().getValue("date_src");
        // The forward's business date has the same bounds as the swap's: at least `bizdate_src`,
        // at most `getLastDay(date_src, 1)`.
        leftDate = TcDateUtils.getLastDay(leftDate, 1);
        DateEdit bizdateEdit = (DateEdit) this.getView().getControl("bizdate");
        bizdateEdit.setMinDate((Date) this.getModel().getValue("bizdate_src"));
        bizdateEdit.setMaxDate(leftDate);
        // 交割日期
        setControl_DeyDate_ForexFwd();
        setControl_SettleDate_ForexFwd();

        ComboEdit comboEdit = (ComboEdit) this.getControl("exratecalmtd");
        List<ComboItem> data = new ArrayList<>();
        data.add(new ComboItem(new LocaleString(ExRateCalMethodEnum.SrcMinusFwdPips.getName()), ExRateCalMethodEnum.SrcMinusFwdPips.getValue()));
        data.add(new ComboItem(new LocaleString(ExRateCalMethodEnum.Rate.getName()), ExRateCalMethodEnum.Rate.getValue()));
        comboEdit.setComboItems(data);

        initControl_PL();

    }

    private void setControl_SettleDate_ForexFwd() {
        Date bizdate = (Date) this.getModel().getValue("bizdate");
        // The upper bound is the delivery date from the inherited `getDeyDateSrc_ForexFwd`; this
        // is also used for swaps when `exratecalmtd` changes.
        Date rightDate = getDeyDateSrc_ForexFwd();
        DateEdit settledateEdit = (DateEdit) this.getView().getControl("plsettledate");
        settledateEdit.setMinDate(bizdate);
        settledateEdit.setMaxDate(rightDate);
    }

    private void setControl_DeyDate_ForexFwd() {
        Date bizdate = (Date) this.getModel().getValue("bizdate");
        Date leftDate = (Date) this.getModel().getValue("date_src");
        DateEdit bedeydateEdit = (DateEdit) this.getView().getControl("deliverydate");
        bedeydateEdit.setMinDate(bizdate);
        bedeydateEdit.setMaxDate(TcDateUtils.getLastDay(leftDate, 1));
    }

    // endregion

    // region obj共有

    private void setBedeyExrate() {
        DynamicObject tradebill = (DynamicObject) this.getModel().getValue("tradebill");
        Date bedeydate = (Date) this.getModel().getValue("deliverydate");
        Date bizdate = (Date) this.getModel().getValue("bizdate");
        String operate = (String) this.getModel().getValue("operate");
        // The rate is looked up for the business-to-delivery period. The far leg of a swap is
        // flagged from `operate`.
        BigDecimal exRate = BusinessBillHelper.getExRate(tradebill, bizdate, bedeydate, BusinessBillHelper.isSwapFar(operate));
        // Writing with `setValue` triggers the `spotrate_dey` handler, which recomputes pips and
        // P&L.
        this.getModel().setValue("spotrate_dey", exRate);
    }

    /**
     * This is the inverse of `setPipsByExrate`. Pips are scaled by `Constants.TEN_THOUSAND`, then
     * divided at scale 10 with rounding mode 4 (`HALF_UP`).
     */
    private void pipsChangedEvt() {
        String exrateCalMtd = (String) this.getModel().getValue("exratecalmtd");

        if (ExRateCalMethodEnum.SrcMinusFwdPips.getValue().equals(exrateCalMtd)) {
            // 远期汇率
            BigDecimal fwdExrate = (BigDecimal) this.getModel().getValue("exrate_src");
            BigDecimal pips = (BigDecimal) this.getModel().getValue("pips");
            // For example, with `exrate_src` 7.1000 and 50 pips, this gives 7.1000 − 0.0050 =
            // 7.0950.
            BigDecimal beDeyExrate = fwdExrate.subtract(pips.divide(Constants.TEN_THOUSAND, 10, 4));
            // The value is written without events, because a `spotrate_dey` event would recompute
            // pips from this value and loop back here.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "spotrate_dey", beDeyExrate);
        }
        if (ExRateCalMethodEnum.Rate.getValue().equals(exrateCalMtd)) {
            // 平仓远期汇率
            BigDecimal beDeyExrate = (BigDecimal) this.getModel().getValue("spotrate_dey");
            BigDecimal pips = (BigDecimal) this.getModel().getValue("pips");
            // For example, with spot 7.0950 and 50 pips, the closing forward rate is 7.1000.
            BigDecimal execExrate = beDeyExrate.add(pips.divide(Constants.TEN_THOUSAND, 10, 4));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "execexrate", execExrate);
        }
    }


    /**
     * Pips are the gap between the reference rate and the spot rate, times `TEN_THOUSAND`. The
     * reference is `exrate_src` in pips mode and `execexrate` in Rate mode. For example, (7.1000 −
     * 7.0950) × 10000 = 50. The result is written without events so the `pips` handler does not
     * fire back.
     */
    private void setPipsByExrate() {
        String exrateCalMtd = (String) this.getModel().getValue("exratecalmtd");
        if (ExRateCalMethodEnum.SrcMinusFwdPips.getValue().equals(exrateCalMtd)) {
            // 远期汇率
            BigDecimal fwdRate = (BigDecimal) this.getModel().getValue("exrate_src");
            // 即期汇率
            BigDecimal beDeyExrate = (BigDecimal) this.getModel().getValue("spotrate_dey");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "pips", fwdRate.subtract(beDeyExrate).multiply(Constants.TEN_THOUSAND));
        }
        if (ExRateCalMethodEnum.Rate.getValue().equals(exrateCalMtd)) {
            // 远期汇率
            BigDecimal fwdRate = (BigDecimal) this.getModel().getValue("execexrate");
            // 即期汇率
            BigDecimal beDeyExrate = (BigDecimal) this.getModel().getValue("spotrate_dey");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "pips", fwdRate.subtract(beDeyExrate).multiply(Constants.TEN_THOUSAND));
        }
    }

    /**
     * Uses `setValue`, so an `execexrate` event follows and recomputes pips and P&L.
     */
    private void setExecExrateByDate() {
        String exrateCalMtd = (String) this.getModel().getValue("exratecalmtd");
        DynamicObject tradebill = (DynamicObject) this.getModel().getValue("tradebill");
        Date bizdate = (Date) this.getModel().getValue("bizdate");
        String operate = (String) this.getModel().getValue("operate");
        if (ExRateCalMethodEnum.SrcMinusFwdPips.getValue().equals(exrateCalMtd)) {
            Date bedeydate = (Date) this.getModel().getValue("deliverydate");
            // In pips mode the rate is fetched with no end date, only from the business date.
            this.getModel().setValue("execexrate", BusinessBillHelper.getExRate(tradebill, bizdate, null, BusinessBillHelper.isSwapFar(operate)));
        }
        if (ExRateCalMethodEnum.Rate.getValue().equals(exrateCalMtd)) {
            this.getModel().setValue("execexrate", BusinessBillHelper.getExRate(tradebill, bizdate, getDeyDateSrc_ForexFwd(), !BusinessBillHelper.isSwapFar(operate)));
        }
    }

    /**
     * Needs a non-null `tradebill` with a `sellcurrency`.
     */
    private void setAmt_PL() {
        String exrateCalMtd = (String) this.getModel().getValue("exratecalmtd");
        DynamicObject tradebill = (DynamicObject) this.getModel().getValue("tradebill");
        DynamicObject plCurrency = getPlCurrency();
        DynamicObject plCurrencySrc = tradebill.getDynamicObject("sellcurrency");
        String operate = (String) this.getModel().getValue("operate");

        if (ExRateCalMethodEnum.SrcMinusFwdPips.getValue().equals(exrateCalMtd)) {
            BigDecimal beforeExrate = (BigDecimal) this.getModel().getValue("spotrate_dey");
            BigDecimal exrate = (BigDecimal) this.getModel().getValue("execexrate");
            // The spot rate is compared with `execexrate` through the inherited `calAmt_PL`. The
            // sign is flipped for the far leg of a swap.
            BigDecimal amt_pl = calAmt_PL(exrate, beforeExrate);
            if (BusinessBillHelper.isSwapFar(operate)) {
                amt_pl = amt_pl.negate();
            }
            // When the P&L currency differs from the sell currency, the amount is converted with
            // `execexrate`.
            if (plCurrency.getLong("id") != plCurrencySrc.getLong("id")) {
                // With no rate the amount becomes zero, which also avoids dividing by an empty
                // rate below.
                if (EmptyUtil.isEmpty(exrate)) {
                    amt_pl = BigDecimal.ZERO;
                } else if (plCurrencySrc.getString("number").equals(tradebill.getString("fxquote").split("/")[0])) {
                    amt_pl = amt_pl.multiply(exrate);
                } else {
                    amt_pl = amt_pl.divide(exrate, 10, 4);
                }
            }
            this.getModel().setValue("plamt", amt_pl);
        }

        if (ExRateCalMethodEnum.Rate.getValue().equals(exrateCalMtd)) {
            BigDecimal fwdExrate = (BigDecimal) this.getModel().getValue("exrate_src");
            BigDecimal exrate = (BigDecimal) this.getModel().getValue("execexrate");
            // In Rate mode, `execexrate` is compared with the source forward rate. Currency
            // conversion is left to the inherited `dealPlAmt_PlCurrencyNotSrc`.
            BigDecimal amt_pl = calAmt_PL(exrate, fwdExrate);
            if (BusinessBillHelper.isSwapFar(operate)) {
                amt_pl = amt_pl.negate();
            }
            amt_pl = dealPlAmt_PlCurrencyNotSrc(amt_pl);
            this.getModel().setValue("plamt", amt_pl);
        }

    }

    // endregion

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // `tradebill` and its `protecttype` are read before the switch, so every property change
        // assumes a trade bill is set.
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        String exrateCalMtd = (String) this.getModel().getValue("exratecalmtd");
        DynamicObject tradebill = (DynamicObject) this.getModel().getValue("tradebill");
        DynamicObject protectType = tradebill.getDynamicObject("protecttype");

        switch (propName) {
            case "bizamt1":
                // 重算亏损头寸
                setAmt_PL();
                break;
            case "execexrate":
            case "spotrate_dey":
                // Either rate edit first re-derives pips, so P&L uses consistent values.
                setPipsByExrate();
                setAmt_PL();
                break;
            case "pips":
                // Order matters: `pipsChangedEvt` writes the dependent rate, then the inherited
                // `spotRateChange` runs, and P&L is computed last from both.
                pipsChangedEvt();
                spotRateChange();
                setAmt_PL();
                break;
            case "deliverydate":
                setBedeyExrate();
                // Only in pips mode does the executed rate depend on the delivery date.
                if (ExRateCalMethodEnum.SrcMinusFwdPips.getValue().equals(exrateCalMtd)) {
                    setExecExrateByDate();
                }
                break;
            case "exratecalmtd":
                // The full chain re-derives currency, settle-date visibility and default, caption,
                // spot rate, executed rate and P&L under the new method.
                setPlCurrency(tradebill);
                setViewSettleDate();
                initSettleDate();
                setExecExRateTitle();
                setBedeyExrate();
                setExecExrateByDate();
                setAmt_PL();
                break;
            case "plamt":
            case "baseexrate":
                this.getModel().setValue("baseplamt", calBaseAmt_PL());
                break;
            case "bizrecordid":
                // A new source record first clears dependent fields without events, then reapplies
                // defaults and the bounds for its product type.
                clear();
                setDefault();
                if (ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id"))) {
                    // 外汇掉期
                    initControl_ForexSwap();
                }
                if (ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))) {
                    initControl_ForexFwd();
                }
                initSettleDate();
                break;
            case "bizdate":
                if (ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))) {
                    setControl_DeyDate_ForexFwd();
                    setControl_SettleDate_ForexFwd();
                }
                if (ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id"))) {
                    setControl_DeyDate_ForexSwap();
                    setControl_SettleDate_ForexSwap();
                }
                // The delivery date is reset to the new business date without events, and is then
                // used by `setBedeyExrate`.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "deliverydate", this.getModel().getValue("bizdate"));
                initSettleDate();
                setBedeyExrate();
                setExecExrateByDate();
            // The `bizdate` case continues to this `default` and stops at its `break`.
            default:
                break;
        }
    }

    private void clear() {
        Map<String, Object> paramMap = new HashMap<>(3);
        paramMap.put("deliverydate", null);
        paramMap.put("plsettledate", null);
        // The executed rate is reset to zero rather than null, so later arithmetic still has a
        // value.
        paramMap.put("execexrate", BigDecimal.ZERO);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), paramMap);
    }


    private void initSettleDate() {
        if (ExRateCalMethodEnum.Rate.getValue().equals(this.getModel().getValue("exratecalmtd"))) {
            // In Rate mode the settle date defaults to the business date. In pips mode it is
            // cleared. Any other method leaves it unchanged.
            this.getModel().setValue("plsettledate", this.getModel().getValue("bizdate"));
        } else if (ExRateCalMethodEnum.SrcMinusFwdPips.getValue().equals(this.getModel().getValue("exratecalmtd"))){
            this.getModel().setValue("plsettledate", null);
        }
    }

    private void setPlCurrency(DynamicObject tradebill) {
        // A non-deliverable trade books P&L in its settlement currency; any other delivery way
        // books it in the sell currency.
        if (DeliveryWayEnum.non_deliverable.getValue().equals(tradebill.get("deliveryway"))) {
            this.getModel().setValue("plcurrency", tradebill.get("settlecurrency"));
        } else {
            this.getModel().setValue("plcurrency", tradebill.get("sellcurrency"));
        }
    }

}
