/*
 * Drives the exercise-processing bill of a forex option from its linked trade bill ("tradebill").
 * On a new bill, init_ForexOptions copies premium, premium currency and expiry from the trade and
 * defaults the business date, delivery date, execution rate and currencies. It then computes
 * settlement amount and P&L, after which initControl_ForexOptions limits the date pickers.
 * propertyChanged reruns only the steps that follow from the edited field, and beforeFieldPostBack
 * rejects non-positive rates before they reach the model.
 */
package kd.tmc.tm.formplugin.business;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.enums.OptionTypeEnum;
import kd.tmc.tm.common.helper.BusinessBillHelper;
import kd.tmc.tm.common.helper.PlHelper;

/**
 * @Descripation：行权处理表单插件
 */
public class ExerciseBizBillEdit extends BizBillEdit {
    /**
     * Defaults are filled before controls are set, because the American delivery-date minimum
     * reads the bizdate that init_ForexOptions may have just written.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        init_ForexOptions();
        initControl_ForexOptions();
    }

    // 属性变化
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);

        String propName = args.getProperty().getName();
        DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");

        // Within each case the order matters: the delivery date is set before the execution rate
        // (which reads it), the settlement amount before the P&L, and the P&L before its
        // base-currency amount.
        switch (propName) {
            case "bizdate":
                // A new business date moves the American delivery date first, so setExecExrate
                // sees both current dates.
                calDeliveryDateValue(tradebill);
                setExecExrate(tradebill);
                calSettleAmount_ForexOptionForBusinessBill();
                // The helper returns a map of field name to value, and each entry is written into
                // the bill one by one.
                Map<String, Object> result = PlHelper.calPlAmt_Ex_ForexOptionForBusinessBill(tradebill, getModel().getDataEntity());
                for (Map.Entry<String, Object> e : result.entrySet()) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), e.getKey(), e.getValue());
                }
                setBaseInfo_PL(tradebill);
                // For American options the delivery-date minimum follows the business date, so it
                // is refreshed after every bizdate change.
                setControl_DeliveryDate_ForexOptions(tradebill);
                break;

            case "deliverydate":
                setExecExrate(tradebill);
                calSettleAmount_ForexOptionForBusinessBill();
                calPlAmt();
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "baseplamt", calBaseAmt_PL());
                setControl_DeliveryDate_ForexOptions(tradebill);
                break;

            case "bizamt1":
            case "execexrate":
                calSettleAmount_ForexOptionForBusinessBill();
                calPlAmt();
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "baseplamt", calBaseAmt_PL());
                break;

            case "settleamount":
            case "premium_pl":
                calPlAmt();
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "baseplamt", calBaseAmt_PL());
                break;

            case "premium_pl_exrate":
                // premium_pl is recomputed from its exchange rate first, because calPlAmt reads
                // premium_pl whenever the P&L currency differs from the premium currency.
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "premium_pl",
                        BusinessBillHelper.calPremium_PL(getModel().getDataEntity()));
                calPlAmt();
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "baseplamt", calBaseAmt_PL());
                break;

            case "plcurrency":
                // The settlement currency always mirrors the P&L currency, then the amounts are
                // recomputed in it.
                getModel().setValue("settlecurrency", getModel().getValue("plcurrency"));
                calSettleAmount_ForexOptionForBusinessBill();
                result = PlHelper.calPlAmt_Ex_ForexOptionForBusinessBill(tradebill, getModel().getDataEntity());
                for (Map.Entry<String, Object> e : result.entrySet()) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), e.getKey(), e.getValue());
                }
                setBaseInfo_PL(tradebill);
                setControl_DeliveryDate_ForexOptions(tradebill);
                break;

            // These fields only feed the base-currency P&L, so nothing upstream is recalculated.
            case "plamt":
            case "baseexrate":
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "baseplamt", calBaseAmt_PL());
                break;
        }
    }

    //region 期权赋初值
    private void init_ForexOptions() {
        // Defaults apply only to a newly created bill; opening an existing one keeps its stored
        // values.
        if (OperationStatus.ADDNEW.getValue() == getView().getFormShowParameter().getStatus().getValue()) {
            DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");

            // 期权费币种
            DynamicObject settleCurrency = tradebill.getDynamicObject("settlecurrency");
            DynamicObject premCurrency = tradebill.getDynamicObject("premiumcurrency");
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "premcurrency_src", premCurrency);
            BigDecimal premium = tradebill.getBigDecimal("premium");
            // 期权费
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "premium_src", premium);
            // 失效日
            Date expireDate = tradebill.getDate("adjexpiredate");
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "expireddate", expireDate);
            // When opened from a lifecycle application, the business date and delivery date are
            // not defaulted here.
            if (!isFromLifeCycleApply()) {
                // 业务日期默认为当前日期
                Date curDate = TcDateUtils.getCurrentDate();
                // 业务日期不小于交易单业务日期并且不晚于失效日才能默认当前日期，否则默认空
                Date bizdate = tradebill.getDate("bizdate");
                // Today is used only if it falls inside the trade's business date and expiry date,
                // both ends included; otherwise bizdate stays empty, and for an American option
                // the delivery date is then not computed either.
                if (!curDate.before(bizdate) && !curDate.after(expireDate))
                    TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "bizdate", curDate);
                calDeliveryDateValue(tradebill);
            }
            setExecExrate(tradebill);
            String deliveryWay = tradebill.getString("deliveryway");
            // For a deliverable option, the receive currency is the first buy row's currency and
            // the pay currency the first sell row's; get(0) throws if entrydetail lacks a buy or a
            // sell row.
            if (DeliveryWayEnum.deliverable.getValue().equals(deliveryWay)) {
                DynamicObjectCollection entryDetail = getModel().getEntryEntity("entrydetail");
                List<DynamicObject> buyList = entryDetail.stream().filter(s -> "buy".equals(s.getString("direct_detail")))
                        .map(a -> a.getDynamicObject("currency_detail")).collect(Collectors.toList());
                List<DynamicObject> sellList = entryDetail.stream().filter(s -> "sell".equals(s.getString("direct_detail")))
                        .map(a -> a.getDynamicObject("currency_detail")).collect(Collectors.toList());
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "reccurrency", buyList.get(0));
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "paycurrency", sellList.get(0));
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "plcurrency", tradebill.get("sellcurrency"));
            } else {
                // For a non-deliverable option, receive, pay and P&L currencies all take the
                // trade's settlement currency.
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "reccurrency", settleCurrency);
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "paycurrency", settleCurrency);
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "plcurrency", settleCurrency);
            }
            // Written with setValue, unlike the surrounding assignments.
            getModel().setValue("settlecurrency", getModel().getValue("plcurrency"));
            calSettleAmount_ForexOptionForBusinessBill();
            Map<String, Object> result = PlHelper.calPlAmt_Ex_ForexOptionForBusinessBill(tradebill, getModel().getDataEntity());
            for (Map.Entry<String, Object> e : result.entrySet()
            ) {
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), e.getKey(), e.getValue());
            }
            setBaseInfo_PL(tradebill);
        }
    }
    //endregion

    //region 控制控件
    private void initControl_ForexOptions() {
        // Runs in every form status, not only for new bills, so the date limits also hold when
        // editing.
        DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");
        setControl_BizDate_ForexOptions(tradebill);
        setControl_DeliveryDate_ForexOptions(tradebill);
        initControl_PL();
    }

    // 业务日期可填写的时间范围为：大于等于开始日期、小于等于失效日(adjexpiredate)
    private void setControl_BizDate_ForexOptions(DynamicObject tradebill) {
        DateEdit dateEdit = (DateEdit) getView().getControl("bizdate");
        Date bizdate = tradebill.getDate("bizdate");
        Date expireDate = tradebill.getDate("adjexpiredate");
        // Both limits are inclusive: the trade's business date is the earliest and its adjusted
        // expiry date the latest selectable day.
        dateEdit.setMinDate(bizdate);
        dateEdit.setMaxDate(expireDate);
    }

    // 交割日的时间范围：欧式，大于等于实际结算交割日(adjustsettledate)的日期；美式，大于等于行权日
    private void setControl_DeliveryDate_ForexOptions(DynamicObject tradebill) {
        DateEdit dateEdit = (DateEdit) getControl("deliverydate");
        String optionType = tradebill.getString("optiontype");
        // European options are bounded by the trade's fixed adjusted settle date; American ones by
        // the bill's current bizdate; any other option type leaves the picker unchanged.
        if (OptionTypeEnum.european.getValue().equals(optionType)) {
            Date adjustSettleDate = tradebill.getDate("adjustsettledate");
            dateEdit.setMinDate(adjustSettleDate);
        } else if (OptionTypeEnum.american.getValue().equals(optionType)) {
            Date optDate = (Date) getModel().getValue("bizdate");
            dateEdit.setMinDate(optDate);
        }
    }
    //endregion

    //region private处理
    /**
     * 设置交割日默认值：欧式取实际结算日期，美式按行权日加结算延迟天数计算<br>
     */
    private void calDeliveryDateValue(DynamicObject tradebill) {
        // 期权类型 欧式期权/美式期权
        String optionType = tradebill.getString("optiontype");
        // 实际结算日期
        Date adjustSettleDate = tradebill.getDate("adjustsettledate");
        // A European option delivers on the trade's adjusted settle date; an American one delivers
        // settledelay days after the exercise date, counted through the helper with the trade's
        // work calendar.
        if (OptionTypeEnum.european.getValue().equals(optionType)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "deliverydate", adjustSettleDate);
        } else if (OptionTypeEnum.american.getValue().equals(optionType)) {
            Date optDate = (Date) getModel().getValue("bizdate");
            // With no business date yet, the delivery date keeps whatever value it had.
            if (optDate != null) {
                DynamicObjectCollection wc = tradebill.getDynamicObjectCollection("workcalendar");
                int settleDelay = tradebill.getInt("settledelay");
                Date deliveryDate = TradeBusinessHelper.callSettleDelayDate(wc, optDate, settleDelay);
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "deliverydate", deliveryDate);
            }
        }
    }

    // 设置行权汇率
    private void setExecExrate(DynamicObject tradebill) {
        // Both dates are read from the model, so callers must set the delivery date before calling
        // this.
        Date optDate = (Date) getModel().getValue("bizdate");
        Date deliveryDate = (Date) getModel().getValue("deliverydate");
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "execexrate", BusinessBillHelper.getExRateOption(tradebill, optDate, deliveryDate));
    }

    // 是否从生命周期申请单打开
    private boolean isFromLifeCycleApply() {
        // The parent page is a lifecycle application either when it is a bill view whose form id
        // is "tm_lifecycle_apply" or when it is a list view whose bill form id is.
        return (getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId()) instanceof BillView
                && "tm_lifecycle_apply".equals(((BillView) getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId())).getFormId())) ||
                (getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId()) instanceof ListView
                        && "tm_lifecycle_apply".equals(((ListView) getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId())).getBillFormId()));
    }
    //endregion

    //region 计算金额
    // 计算期权结算金额
    public void calSettleAmount_ForexOptionForBusinessBill() {
        // Writes settleamount through setValue, while the P&L steps in this class write their
        // results with setValWithoutPropChgEvt.
        DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");
        BigDecimal amt = BusinessBillHelper.calSettleAmount_ForexOptionForBusinessBill(tradebill, getModel().getDataEntity());
        getModel().setValue("settleamount", amt);
    }

    /**
     * P&L is the settlement amount plus the share of premium matching the exercised amount,
     * negated when the trade was a buy. Example: premium 1000, bizamt1 400, trade amount 1000
     * gives a share of 400; with settleamount 5000, a buy gives 4600 and a sell gives 5400.
     */
    public void calPlAmt() {
        DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");
        DynamicObject plCurrency = (DynamicObject) getModel().getValue("plcurrency");
        // Without a P&L currency the existing plamt is left untouched.
        if (EmptyUtil.isEmpty(plCurrency)) {
            return;
        }
        Long plId = plCurrency.getLong("id");
        DynamicObject premiumCur = tradebill.getDynamicObject("premiumcurrency");
        // 期权费
        BigDecimal premium;
        // If the P&L currency differs from the premium currency, the converted premium_pl is used;
        // otherwise the trade's original premium.
        if (!(plId.equals(premiumCur.getLong("id")))) {
            premium = (BigDecimal) getModel().getValue("premium_pl");
        } else {
            premium = tradebill.getBigDecimal("premium");
        }
        // 结算金额
        BigDecimal settleAmount = (BigDecimal) getModel().getValue("settleamount");
        BigDecimal firstAmount = (BigDecimal) getModel().getValue("bizamt1");
        BigDecimal buyAmt = tradebill.getBigDecimal("amount");
        // Pro-rated to scale 10 with rounding mode 4 (half up); a zero trade amount makes divide
        // throw ArithmeticException.
        premium = premium.multiply(firstAmount).divide(buyAmt, 10, 4);
        BigDecimal pl;
        String tradeDirect = tradebill.getString("tradedirect");
        if (TradeDirectionEnum.buy.getValue().equals(tradeDirect)) {
            premium = premium.negate();
        }
        pl = settleAmount.add(premium);
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "plamt", pl);
    }
    //endregion

    //region 逻辑校验
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // Only the two rate fields are checked; an empty value counts as zero, so both empty and
        // negative input are rejected. Example: "6.9" passes, "0" or "-1" is refused.
        Control source = (Control) e.getSource();
        String key = source.getKey();
        Object value = e.getValue();

        switch (key) {
            case "premium_pl_exrate":
            case "execexrate":
                BigDecimal v;
                if (EmptyUtil.isNoEmpty(value))
                    v = new BigDecimal(String.valueOf(value));
                else
                    v = BigDecimal.ZERO;

                if (BigDecimal.ZERO.compareTo(v) >= 0) {
                    getView().showTipNotification(ResManager.loadKDString("请输入大于0的数值。", "BizBillEdit_1", "tmc-tm-formplugin", new Object[]{2000}));
                    // Cancelling stops the value from being posted into the model, and updateView
                    // redraws the field from the model so the rejected text disappears.
                    e.setCancel(true);
                    getView().updateView(key);
                }
                break;

            default:
                break;
        }
    }
    //endregion
}
