/*
 * Keeps the term, settlement date and adjusted settlement date fields of a forex forward
 * adjustment bill consistent, in either single-date mode or start/end range mode as chosen by
 * isdaterange. Edits to the business date, work calendar or adjust method recompute settlement
 * dates from terms. Editing a term recomputes its date, and editing a date recomputes its term.
 * Every settlement date then yields an adjusted date through the work calendar and adjust method.
 * Field postbacks are validated first, and the settlement date control gets a minimum date derived
 * from the business date.
 */
package kd.tmc.tm.formplugin.forexward;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.common.util.TermUtils;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * 远期调整交易
 */
public class ForexFwardAdjustPlugin extends AbstractTmcBillEdit {

    @Override
    public void afterCreateNewData(EventObject e) {
        // Only a brand-new bill is initialised here; edited or viewed bills keep their stored
        // dates.
        if (OperationStatus.ADDNEW.getValue() == this.getView().getFormShowParameter().getStatus().getValue()) {
            // 转单生成的数据跳过
            if (EmptyUtil.isNoEmpty((Object) this.getModel().getValue("reqnoteno"))) {
                // A bill converted from a request note already carries its dates, so they are not
                // overwritten.
                return;
            }
            initDate();
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        // Recomputes the active mode's dates from the copied terms and business date; unlike
        // initDate it does not clear the other mode's fields.
        bizDate_changed();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after binding so the minimum date and the term_end must-input flag match the loaded
        // isdaterange value.
        initControl();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        switch (propName) {
            case "isdaterange":
                // Switching mode recomputes the now-active fields, clears the inactive ones and
                // resets the control constraints.
                initDate();
                initControl();
                break;
            case "bizdate":
            case "workcalendar":
            case "dateadjustmethod":
                // All three inputs feed both the settlement dates and the minimum date, so
                // controls are refreshed too.
                bizDate_changed();
                initControl();
                break;
            case "settledate":
                // The term is written without a change event, so the term case below does not fire
                // and loop back into setDeliveryDate.
                setTerm(propName, "term");
                setAdjDeliveryDate(propName, "adjustsettledate");
                break;
            case "settledate_start":
                setTerm(propName, "term");
                setAdjDeliveryDate(propName, "adjsettledate_start");
                break;
            case "settledate_end":
                setTerm(propName, "term_end");
                setAdjDeliveryDate(propName, "adjsettledate_end");
                break;
            case "term":
                // The field "term" is shared: in range mode it drives the start date, otherwise
                // the single date.
                if ((Boolean) this.getModel().getValue("isdaterange")) {
                    setDeliveryDate("term", "settledate_start");
                    setAdjDeliveryDate("settledate_start", "adjsettledate_start");
                    break;
                }
                setDeliveryDate("term", "settledate");
                setAdjDeliveryDate("settledate", "adjustsettledate");
                break;
            case "term_end":
                setDeliveryDate(propName, "settledate_end");
                setAdjDeliveryDate("settledate_end", "adjsettledate_end");
                break;
            default:
                break;
        }
    }

    private void bizDate_changed() {
        // Same recomputation as initDate, but leaves the inactive mode's fields as they are.
        if ((Boolean) this.getModel().getValue("isdaterange")) {
            setDeliveryDate("term", "settledate_start");
            setAdjDeliveryDate("settledate_start", "adjsettledate_start");
            setDeliveryDate("term_end", "settledate_end");
            setAdjDeliveryDate("settledate_end", "adjsettledate_end");
        } else {
            setDeliveryDate("term", "settledate");
            setAdjDeliveryDate("settledate", "adjustsettledate");
        }
    }

    private void initDate() {
        if ((Boolean) this.getModel().getValue("isdaterange")) {
            setDeliveryDate("term", "settledate_start");
            setAdjDeliveryDate("settledate_start", "adjsettledate_start");
            setDeliveryDate("term_end", "settledate_end");
            setAdjDeliveryDate("settledate_end", "adjsettledate_end");
            // Clears the single-date fields so range mode leaves no stale values behind.
            this.getModel().setValue("settledate", null);
            this.getModel().setValue("adjustsettledate", null);
        } else {
            setDeliveryDate("term", "settledate");
            setAdjDeliveryDate("settledate", "adjustsettledate");
            this.getModel().setValue("settledate_start", null);
            this.getModel().setValue("settledate_end", null);
            this.getModel().setValue("adjsettledate_start", null);
            this.getModel().setValue("adjsettledate_end", null);
        }
    }

    // 初始化期限等控件
    private void initControl() {
        if ((Boolean) this.getModel().getValue("isdaterange")) {
            // 最小日期为业务日期顺延两日后的次日
            setMinDate("settledaterange");
            // term_end is mandatory only in range mode.
            TmcViewInputHelper.registerMustInput(getView(), true, "term_end");
        } else {
            // 最小日期为业务日期顺延两日后的次日
            setMinDate("settledate");
            TmcViewInputHelper.registerMustInput(getView(), false, "term_end");
        }
    }

    private void setMinDate(String dateProp) {
        Date date = (Date) this.getModel().getValue("bizdate");
        DynamicObjectCollection workCalendar = (DynamicObjectCollection) this.getModel().getValue("workcalendar");
        String dateAdjustMethod = (String) this.getModel().getValue("dateadjustmethod");
        // Falls back to forward when no method is set; a stored text that matches no enum constant
        // name makes valueOf throw.
        AdjustMethodEnum adjustMethodEnum = EmptyUtil.isNoEmpty(dateAdjustMethod) ? AdjustMethodEnum.valueOf(dateAdjustMethod) : AdjustMethodEnum.forward;
        date = TradeBusinessHelper.callDelayAdjustSettleDate(workCalendar, date, 2, adjustMethodEnum);
        // Minimum is the day after the two-working-day shift, e.g. a shifted date of the 10th
        // gives a minimum of the 11th.
        date = TcDateUtils.getNextDay(date, 1);
        // The range field uses a DateRangeEdit control, while the single field is a DateEdit.
        if (getControl(dateProp) instanceof DateRangeEdit) {
            ((DateRangeEdit) getControl(dateProp)).setMinDate(date);
        } else {
            ((DateEdit) getControl(dateProp)).setMinDate(date);
        }
    }

    @Override
    protected void verifyInput(String key, Object value, BeforeFieldPostBackEvent e) {
        // Each rejection cancels the postback and refreshes the field, so the view shows the
        // model's previous value again.
        switch (key) {
            case "bizdate":
                if (EmptyUtil.isEmpty(value)) {
                    this.getView().showTipNotification(ResManager.loadKDString("%s不能为空。", "SettleAdjustFarPlugin_3", "tmc-tm-formplugin", getModel().getProperty(key).getDisplayName().getLocaleValue()), 2000);
                    this.getView().updateView(key);
                    e.setCancel(true);
                    return;
                }
                break;
            case "settledate":
                // Empty settledate is rejected only in single mode; settledaterange below is
                // required only in range mode.
                if (!((boolean) this.getModel().getValue("isdaterange")) && EmptyUtil.isEmpty(value)) {
                    this.getView().showTipNotification(ResManager.loadKDString("%s不能为空。", "SettleAdjustFarPlugin_3", "tmc-tm-formplugin", getModel().getProperty(key).getDisplayName().getLocaleValue()), 2000);
                    this.getView().updateView(key);
                    e.setCancel(true);
                    return;
                }
                break;
            case "settledaterange":
                if ((boolean) this.getModel().getValue("isdaterange") && EmptyUtil.isEmpty(value)) {
                    this.getView().showTipNotification(ResManager.loadKDString("交割日区间不能为空。", "ForexFwardAdjustPlugin_1", "tmc-tm-formplugin"), 2000);
                    this.getView().updateView(key);
                    e.setCancel(true);
                    return;
                }
                break;
            case "term":
                // The format check returns early so the date comparisons below only see parseable
                // terms.
                if (!TermUtils.isRightFormat(getModel(), getView(), value.toString())) {
                    e.setCancel(true);
                    getView().updateView(key);
                    return;
                }
                // Both terms are turned into dates from today and compared, e.g. "1y" against "3m"
                // is rejected as the start term.
                if ((boolean) this.getModel().getValue("isdaterange")) {
                    Date currentDate = TcDateUtils.getCurrentDate();
                    // 短期限需小于等于长期限。
                    if (TermUtils.getDateByTerm((String) e.getValue(), currentDate)
                            .compareTo(TermUtils.getDateByTerm((String) getModel().getValue("term_end"), currentDate)) > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("短期限需小于等于长期限。", "ForexFwardAdjustPlugin_3", "tmc-tm-formplugin"), 2000);
                        this.getView().updateView(key);
                        e.setCancel(true);
                    }
                }
                // The range check above does not return, so this zero-term check still runs and
                // both tips can appear.
                if ("0d".equals(e.getValue())) {   //期限必须大于等于1d
                    this.getView().showTipNotification(ResManager.loadKDString("%s需大于等于1d。", "ForexFwardAdjustPlugin_2", "tmc-tm-formplugin",
                            getModel().getProperty(key).getDisplayName().getLocaleValue()), 2000);
                    this.getView().updateView(key);
                    e.setCancel(true);
                }
                break;
            case "term_end":
                if (!TermUtils.isRightFormat(getModel(), getView(), value.toString())) {
                    e.setCancel(true);
                    getView().updateView(key);
                    return;
                }
                // Unlike the term case, this comparison runs whether or not range mode is on.
                Date currentDate = TcDateUtils.getCurrentDate();
                // 长期限需大于等于短期限。
                if (TermUtils.getDateByTerm((String) e.getValue(), currentDate)
                        .compareTo(TermUtils.getDateByTerm((String) getModel().getValue("term"), currentDate)) < 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("长期限需大于等于短期限。", "ForexFwardAdjustPlugin_4", "tmc-tm-formplugin"), 2000);
                    this.getView().updateView(key);
                    e.setCancel(true);
                }
                break;
        }
    }

    /**
     * 设置交割日期
     *
     * @param termProp （起息日）期限属性
     * @param dateProp （远期）交割日期属性
     */
    private void setDeliveryDate(String termProp, String dateProp) {
        // Without a business date the settlement date is left unchanged.
        Date bizDate = ((Date) this.getModel().getValue("bizdate"));
        if (EmptyUtil.isEmpty(bizDate)) {
            return;
        }
        DynamicObjectCollection wc = (DynamicObjectCollection) this.getModel().getValue("workcalendar");
        String term = (String) this.getModel().getValue(termProp);
        // Spot offset: the business date shifted two working days using the work calendar; setTerm
        // uses the same offset, so the two methods are inverses.
        Date offsetDate = TradeBusinessHelper.callSettleDelayDate(wc, bizDate, 2);
        // The term, such as "3m", is applied to the offset date to give the unadjusted settlement
        // date.
        Date settleDate = TermUtils.getNextDateByBaseDate4ymd(term, offsetDate);
        // Written without a change event so the settledate cases in propertyChanged do not call
        // setTerm and rewrite the term.
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), dateProp, settleDate);
        if ("settledate_start".equals(dateProp) || "settledate_end".equals(dateProp)) {
            // The range control displays both start and end, so it is refreshed when either
            // changes.
            getView().updateView("settledaterange");
        }
    }

    /**
     * 由交割日换算期限
     *
     * @param dateProp 交割日属性
     * @param termProp 期限属性
     */
    private void setTerm(String dateProp, String termProp) {
        // Without both dates no term is derived and the existing term stays.
        Date settleDate = (Date) getModel().getValue(dateProp);
        Date bizDate = (Date) getModel().getValue("bizdate");
        if (EmptyUtil.isAnyoneEmpty(settleDate, bizDate)) {
            return;
        }
        DynamicObjectCollection wc = (DynamicObjectCollection) this.getModel().getValue("workcalendar");
        Date offsetDate = TradeBusinessHelper.callSettleDelayDate(wc, bizDate, 2);
        // The gap between the spot offset and the settlement date is expressed as a year/month/day
        // term string.
        String term = TcDateUtils.getDiffYMD(offsetDate, settleDate);
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), termProp, term);
    }

    /**
     * 设置调整交割日期
     *
     * @param dateProp    远期非调整交割日期属性
     * @param adjDateProp 调整交割日期属性
     */
    private void setAdjDeliveryDate(String dateProp, String adjDateProp) {
        Date settleDate = (Date) getModel().getValue(dateProp);
        DynamicObjectCollection wc = (DynamicObjectCollection) this.getModel().getValue("workcalendar");
        String dateAdjMtd = (String) getModel().getValue("dateadjustmethod");
        // A missing method or date clears the adjusted date instead of keeping one computed from
        // old inputs.
        if (EmptyUtil.isAnyoneEmpty(dateAdjMtd, settleDate)) {
            getModel().setValue(adjDateProp, null);
            return;
        }
        AdjustMethodEnum adjMtdEnum = AdjustMethodEnum.valueOf(dateAdjMtd);
        // The settlement date is adjusted against the work calendar using the chosen method.
        Date adjSettleDate = TradeBusinessHelper.callAdjustSettleDate(wc, settleDate, adjMtdEnum);
        // A plain setValue is used; the adjusted-date fields have no case in propertyChanged, so
        // no further recomputation follows.
        getModel().setValue(adjDateProp, adjSettleDate);
    }

}
