/*
 * Keeps the near and far settlement dates of a forex swap bill consistent with its business date,
 * work calendar, date adjustment method, settlement delay and terms. After binding or copying,
 * initSwapType narrows the swap-type choices by the overnight flag, initBySwapType writes the
 * defaults for the chosen type, and setControl sets which fields are editable and the min/max
 * limits of the date pickers. propertyChanged sends each edit to the handler for the current swap
 * type, which recomputes the dependent fields and then the adjusted dates. verifyInput rejects bad
 * input before it reaches the model. All state lives in the form model and is re-read on every
 * call, so the order of writes inside each handler matters.
 */
package kd.tmc.tm.formplugin.swaps;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.common.util.TermUtils;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.tm.common.enums.ForexSwapsTypeEnum;

public class SettleAdjustFarPlugin extends AbstractTmcBillEdit {

    /**
     * Upper bound for the forward-leg date pickers. In verifyInput it also serves as a common base
     * date, so two terms can be ordered by applying each to it and comparing the resulting dates.
     */
    private static final Date MAX_DATE = TcDateUtils.stringToDate("2099-12-31", "yyyy-MM-dd");

    /**
     * After a copy, the defaults for the copied swap type are written again, so the copied dates
     * are replaced by ones derived from the bill's current business date.
     */
    @Override
    public void afterCopyData(EventObject e) {
        initBySwapType();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The combo list must be rebuilt on every bind, because its items depend on the
        // isovernight value just loaded.
        initSwapType();
        // Picker limits and enable states are only applied when the form is opened as new or edit.
        // A read-only view keeps the layout's defaults.
        if (OperationStatus.ADDNEW.getValue() == getView().getFormShowParameter().getStatus().getValue() || OperationStatus.EDIT.getValue() == getView().getFormShowParameter().getStatus().getValue()) {
            setControl();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        switch (propName) {
            // Spot-to-forward is the only type offered in both combo lists built by initSwapType.
            // Any other type becomes invalid when the overnight flag flips, so it is cleared with
            // an event-firing setValue, and the swaptype case then handles the empty value.
            // Spot-to-forward is kept, and its defaults are rewritten for the new overnight mode.
            case "isovernight":
                if (!ForexSwapsTypeEnum.SPOTTOFWD.getValue().equals(getModel().getValue("swaptype"))) {
                    getModel().setValue("swaptype", null);
                } else {
                    initBySwapType();
                    setControl();
                }
                // Rebuilt after the type is handled, so the list matches the new overnight value.
                initSwapType();
                break;
            case "swaptype":
                initBySwapType();
                setControl();
                break;
            default:
                // Any other field goes to the handler for the current swap type. A true result
                // means dates were recomputed, so the picker limits, which depend on bizdate and
                // settledate, must be reapplied. With no swap type chosen, nothing is recomputed.
                boolean isRefreshControl = false;
                if (ForexSwapsTypeEnum.SPOTTOSPOT.getValue().equals(getModel().getValue("swaptype"))) {
                    isRefreshControl = propertyChanged_spotToSpot(propName);
                } else if (ForexSwapsTypeEnum.SPOTTOFWD.getValue().equals(getModel().getValue("swaptype"))) {
                    isRefreshControl = propertyChanged_spotToFwd(propName);
                } else if (ForexSwapsTypeEnum.FWDTOFWD.getValue().equals(getModel().getValue("swaptype"))) {
                    isRefreshControl = propertyChanged_fwdToFwd(propName);
                }
                if (isRefreshControl) {
                    setControl();
                }
                break;
        }
    }

    /**
     * 根据掉期类型初始化
     */
    private void initBySwapType() {
        // Each init branch writes its fields without property-change events, so the defaults do
        // not trigger the handlers in propertyChanged while they are being set.
        Object swapType = getModel().getValue("swaptype");
        if (ForexSwapsTypeEnum.SPOTTOSPOT.getValue().equals(swapType)) {
            init_spotToSpot();
        } else if (ForexSwapsTypeEnum.SPOTTOFWD.getValue().equals(swapType)) {
            init_spotToFwd();
        } else if (ForexSwapsTypeEnum.FWDTOFWD.getValue().equals(swapType)) {
            init_fwdToFwd();
        } else {
            // With no swap type, delays, terms and all four dates are cleared, so no stale leg
            // dates remain once the type is removed.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "settledelay", 0);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "offset", 0);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "term", "");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "term_far", "");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "settledate", null);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "settledate_far", null);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "adjustsettledate", null);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "adjustsettledate_far", null);
        }
    }

    /**
     * 即期-即期初始化
     */
    private void init_spotToSpot() {
        // Spot-to-spot starts with no delay. The near date is the business date itself, written
        // without any calendar adjustment.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "settledelay", 0);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "offset", 0);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "settledate", getModel().getValue("bizdate"));

        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "offset_far", 1);
        // The far leg is placed one calendar-aware step after the near date, using the work
        // calendar and adjust method.
        setDateByOffSet("settledate", 1, "settledate_far");
        // Adjusted dates are derived last, because they read the settlement dates written just
        // above.
        setAdjDate("settledate", "adjustsettledate");
        setAdjDate("settledate_far", "adjustsettledate_far");
    }

    /**
     * 即期-远期初始化
     */
    private void init_spotToFwd() {
        // Overnight spot-to-forward fixes the near leg at offset 2 from the business date and the
        // far leg one step after the near leg. Both fields are locked later in setControl.
        if ((boolean) getModel().getValue("isovernight")) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "settledelay", 2);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "offset", 2);
            setDateByOffSet("bizdate", 2, "settledate");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "offset_far", 1);
            setDateByOffSet("settledate", 1, "settledate_far");
            setAdjDate("settledate", "adjustsettledate");
            setAdjDate("settledate_far", "adjustsettledate_far");
        } else {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "settledelay", 2);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "term", "0d");
            // This reads back the settledelay of 2 written two lines above, so the near date is
            // two calendar-aware steps after bizdate.
            setDateByOffSet("bizdate", (int) getModel().getValue("settledelay"), "settledate");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "term_far", "1d");
            // The far date is the term "1d" applied to the spot date (bizdate offset by 2), not to
            // settledate. Later changes to the near leg therefore do not move the far leg.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "settledate_far", TermUtils.getDateByTerm((String) getModel().getValue("term_far"), getDateByOffSet("bizdate", 2)));
            setAdjDate("settledate", "adjustsettledate");
            setAdjDate("settledate_far", "adjustsettledate_far");
        }
    }

    /**
     * 远期-远期初始化
     */
    private void init_fwdToFwd() {
        // Forward-to-forward anchors both legs on the spot date (bizdate offset by 2) and adds a
        // term to it, "1d" for the near leg and "2d" for the far leg, so the far leg starts out
        // later than the near one.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "settledelay", 2);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "term", "1d");
        setDateByOffSetAndTerm("bizdate", 2, (String) getModel().getValue("term"), "settledate");
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "term_far", "2d");
        setDateByOffSetAndTerm("bizdate", 2, (String) getModel().getValue("term_far"), "settledate_far");
        setAdjDate("settledate", "adjustsettledate");
        setAdjDate("settledate_far", "adjustsettledate_far");
    }

    /**
     * 辅助方法，设置控制逻辑。
     */
    private void setControl() {
        Object swapType = getModel().getValue("swaptype");
        if (ForexSwapsTypeEnum.SPOTTOSPOT.getValue().equals(swapType)) {
            // With offset 0, setMinDate uses bizdate unadjusted, so the near date may range from
            // the business date to one calendar-aware step after it.
            setMinDate("bizdate", 0, null, "settledate");
            setMaxDate("bizdate", 1, null, "settledate");

            // The offsets and the far date are derived from the near date in this mode, so only
            // settledelay and settledate stay editable.
            this.getView().setEnable(Boolean.FALSE, "offset", "offset_far", "settledate_far");
            this.getView().setEnable(Boolean.TRUE, "settledelay", "settledate");
        } else if (ForexSwapsTypeEnum.SPOTTOFWD.getValue().equals(swapType)) {
            if ((boolean) getModel().getValue("isovernight")) {
                // In overnight mode every date and offset is derived from bizdate, so all of them
                // are locked.
                this.getView().setEnable(Boolean.FALSE, "settledelay", "offset", "settledate", "offset_far", "settledate_far");
            } else {
                setMinDate("bizdate", 0, null, "settledate");
                setMaxDate("bizdate", 2, null, "settledate");

                ((DateEdit) getControl("settledate_far")).setMinDate(TermUtils.getDateByTerm("1d", getMaxDate((Date) getModel().getValue("settledate"), getDateByOffSet("bizdate", 2))));
                ((DateEdit) getControl("settledate_far")).setMaxDate(MAX_DATE);

                // The near term stays at the "0d" written by init_spotToFwd. The near leg is moved
                // through settledelay or settledate instead.
                this.getView().setEnable(Boolean.FALSE, "term");
                this.getView().setEnable(Boolean.TRUE, "settledelay", "settledate", "term_far", "settledate_far");
            }
        } else if (ForexSwapsTypeEnum.FWDTOFWD.getValue().equals(swapType)) {
            // Near date at least the spot date plus "1d", far date at least the spot date plus
            // "2d", which matches the defaults from init_fwdToFwd.
            setMinDate("bizdate", 2, "1d", "settledate");
            ((DateEdit) getControl("settledate")).setMaxDate(MAX_DATE);
            setMinDate("bizdate", 2, "2d", "settledate_far");
            ((DateEdit) getControl("settledate_far")).setMaxDate(MAX_DATE);

            // settledelay stays at the 2 written by init_fwdToFwd, and the handlers below rely on
            // that value as the spot offset.
            this.getView().setEnable(Boolean.FALSE, "settledelay");
            this.getView().setEnable(Boolean.TRUE, "term", "settledate", "term_far", "settledate_far");
        }
    }

    /**
     * 即期-即期交易下的属性值改变事件，返回值为是否需要刷新控制逻辑。
     */
    private boolean propertyChanged_spotToSpot(String propName) {
        // A change to bizdate, workcalendar or dateadjustmethod recomputes the near date from
        // bizdate with the current delay, the far date one step after it, and then both adjusted
        // dates. The assignment just below is overwritten by the offset call that follows it.
        switch (propName) {
            case "bizdate":
            case "workcalendar":
            case "dateadjustmethod":
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "settledate", getModel().getValue("bizdate"));
                setDateByOffSet("bizdate", (int) getModel().getValue("settledelay"), "settledate");
                setDateByOffSet("settledate", 1, "settledate_far");
                setAdjDate("settledate", "adjustsettledate");
                setAdjDate("settledate_far", "adjustsettledate_far");
                return true;
            case "settledelay":
                // offset is locked in this mode and simply mirrors settledelay.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "offset", getModel().getValue("settledelay"));
                setDateByOffSet("bizdate", (int) getModel().getValue("settledelay"), "settledate");
                setDateByOffSet("settledate", 1, "settledate_far");
                setAdjDate("settledate", "adjustsettledate");
                setAdjDate("settledate_far", "adjustsettledate_far");
                return true;
            case "settledate":
                // The delay is derived back from a date the user picked. When calcOffSet returns
                // -1 (no match), delay and offset keep their old values, but the far leg still
                // follows the new near date.
                int offSet = calcOffSet((Date) getModel().getValue("bizdate"), (Date) getModel().getValue("settledate"));
                if (offSet >= 0) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "settledelay", offSet);
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "offset", offSet);
                }
                setDateByOffSet("settledate", 1, "settledate_far");
                setAdjDate("settledate", "adjustsettledate");
                setAdjDate("settledate_far", "adjustsettledate_far");
                return true;
            default:
                return false;
        }
    }

    /**
     * 即期-远期交易下的属性值改变事件，返回值为是否需要刷新控制逻辑。
     */
    private boolean propertyChanged_spotToFwd(String propName) {
        // The overnight branch only reacts to bizdate, calendar and adjust method, because every
        // other date field is locked in that mode.
        if ((boolean) getModel().getValue("isovernight")) {
            // 隔夜交易，交割期限固定为2
            switch (propName) {
                case "bizdate":
                case "workcalendar":
                case "dateadjustmethod":
                    setDateByOffSet("bizdate", 2, "settledate");
                    setDateByOffSet("settledate", 1, "settledate_far");
                    setAdjDate("settledate", "adjustsettledate");
                    setAdjDate("settledate_far", "adjustsettledate_far");
                    return true;
            }
        } else {
            // 非隔夜交易，则联动处理交割期限和交割日期和远端交割期限和远端交割日期
            switch (propName) {
                case "bizdate":
                case "workcalendar":
                case "dateadjustmethod":
                    // 更新交割日期
                    setDateByOffSet("bizdate", (int) getModel().getValue("settledelay"), "settledate");
                    // 更新远端交割日期
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "settledate_far", TermUtils.getDateByTerm((String) getModel().getValue("term_far"), getDateByOffSet("bizdate", 2)));
                    setAdjDate("settledate", "adjustsettledate");
                    setAdjDate("settledate_far", "adjustsettledate_far");
                    return true;
                case "settledelay":
                    // 更新交割日期
                    setDateByOffSet("bizdate", (int) getModel().getValue("settledelay"), "settledate");
                    // 更新交割日调整日期
                    setAdjDate("settledate", "adjustsettledate");
                    return true;
                case "settledate":
                    // As in spot-to-spot, a near date that matches offset 0, 1 or 2 updates
                    // settledelay. Otherwise the delay keeps its old value.
                    int offSet = calcOffSet((Date) getModel().getValue("bizdate"), (Date) getModel().getValue("settledate"));
                    if (offSet >= 0) {
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "settledelay", offSet);
                    }
                    setAdjDate("settledate", "adjustsettledate");
                    return true;
                case "term_far":
                    // 更新远端交割日期
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "settledate_far", TermUtils.getDateByTerm((String) getModel().getValue("term_far"), getDateByOffSet("bizdate", 2)));
                    setAdjDate("settledate_far", "adjustsettledate_far");
                    return true;
                case "settledate_far":
                    // 更新远端交割期限
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "term_far", TcDateUtils.getDiffYMD(getDateByOffSet("bizdate", 2), (Date) getModel().getValue("settledate_far")));
                    setAdjDate("settledate_far", "adjustsettledate_far");
                    return true;
            }
        }
        return false;
    }

    /**
     * 远期-远期交易下的属性值改变事件，返回值为是否需要刷新控制逻辑。
     */
    private boolean propertyChanged_fwdToFwd(String propName) {
        switch (propName) {
            case "bizdate":
            case "workcalendar":
            case "dateadjustmethod":
                // 掉期远期交易掉期期限默认为2
                setDateByOffSetAndTerm("bizdate", 2, (String) getModel().getValue("term"), "settledate");
                setDateByOffSetAndTerm("bizdate", 2, (String) getModel().getValue("term_far"), "settledate_far");
                setAdjDate("settledate", "adjustsettledate");
                setAdjDate("settledate_far", "adjustsettledate_far");
                return true;
            case "term":
                setDateByOffSetAndTerm("bizdate", 2, (String) getModel().getValue("term"), "settledate");
                setAdjDate("settledate", "adjustsettledate");
                return true;
            case "settledate":
                // The near term is derived from the spot date, computed here with settledelay (2
                // in this mode), and the picked near date. This mirrors how the term case builds
                // the date.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "term", TcDateUtils.getDiffYMD(getDateByOffSet("bizdate", (int) getModel().getValue("settledelay")), (Date) getModel().getValue("settledate")));
                setAdjDate("settledate", "adjustsettledate");
                return true;
            case "term_far":
                setDateByOffSetAndTerm("bizdate", 2, (String) getModel().getValue("term_far"), "settledate_far");
                setAdjDate("settledate_far", "adjustsettledate_far");
                return true;
            case "settledate_far":
                // The same inverse as the settledate case, applied to the far leg, so term_far
                // stays in step with a picked far date.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "term_far", TcDateUtils.getDiffYMD(getDateByOffSet("bizdate", (int) getModel().getValue("settledelay")), (Date) getModel().getValue("settledate_far")));
                setAdjDate("settledate_far", "adjustsettledate_far");
                return true;
            default:
                return false;
        }
    }

    /**
     * 辅助方法，根据业务日期和交割日期获取偏移数值。
     * @param startDate 起始日期
     * @param endDate 结束日期
     */
    private int calcOffSet(Date startDate, Date endDate) {
        // Returns 0 for the same date, or when the end date adjusted backward through the work
        // calendar lands on the start date. For example, if the calendar rolls a non-working end
        // date back onto the start date, the result is 0. Otherwise it returns 1 or 2 when the
        // unadjusted end date equals the start date moved by that many calendar-aware steps, and
        // -1 when nothing matches. Callers treat -1 as "leave the delay unchanged".
        if (startDate.compareTo(endDate) == 0) return 0;
        DynamicObjectCollection wc = (DynamicObjectCollection) getModel().getValue("workcalendar");
        Date adjEndDate = TradeBusinessHelper.callAdjustSettleDate(wc, endDate, AdjustMethodEnum.backward);
        if (startDate.compareTo(adjEndDate) == 0) return 0;
        if (getDateByOffSet(startDate, 1).compareTo(endDate) == 0) return 1;
        if (getDateByOffSet(startDate, 2).compareTo(endDate) == 0) return 2;
        return -1;
    }

    /**
     * Null-tolerant: a missing date yields the other one. Otherwise both dates are day-formatted
     * and d2 is returned when TcDateUtils.getDiffDays of the pair is positive, else d1.
     */
    private Date getMaxDate(Date d1, Date d2) {
        if (d1 == null) return d2;
        if (d2 == null) return d1;
        return TcDateUtils.getDiffDays(TcDateUtils.getDataFormat(d1, true), TcDateUtils.getDataFormat(d2, true)) > 0 ? d2 : d1;
    }

    /**
     * Base date, optionally moved by a calendar-aware offset (skipped at 0, so the raw date is
     * used), then optionally extended by a term, becomes the picker's maximum. An empty adjust
     * method falls back to forward.
     */
    private void setMaxDate(String dateProp, int offSet, String term, String targetDateProp) {
        Date date = (Date) getModel().getValue(dateProp);
        if (offSet != 0) date = TradeBusinessHelper.callDelayAdjustSettleDate((DynamicObjectCollection) getModel().getValue("workcalendar"), date, offSet, EmptyUtil.isNoEmpty(getModel().getValue("dateadjustmethod")) ? AdjustMethodEnum.valueOf((String) getModel().getValue("dateadjustmethod")) : AdjustMethodEnum.forward);
        if (EmptyUtil.isNoEmpty(term)) date = TermUtils.getDateByTerm(term, date);
        ((DateEdit) getControl(targetDateProp)).setMaxDate(date);
    }

    /**
     * Same derivation as setMaxDate, applied as the picker's minimum.
     */
    private void setMinDate(String dateProp, int offSet, String term, String targetDateProp) {
        Date date = (Date) getModel().getValue(dateProp);
        if (offSet != 0) date = TradeBusinessHelper.callDelayAdjustSettleDate((DynamicObjectCollection) getModel().getValue("workcalendar"), date, offSet, EmptyUtil.isNoEmpty(getModel().getValue("dateadjustmethod")) ? AdjustMethodEnum.valueOf((String) getModel().getValue("dateadjustmethod")) : AdjustMethodEnum.forward);
        if (EmptyUtil.isNoEmpty(term)) date = TermUtils.getDateByTerm(term, date);
        ((DateEdit) getControl(targetDateProp)).setMinDate(date);
    }

    /**
     * Moves a model date by a calendar-aware offset and writes the result without property-change
     * events, so the handlers that call it are not re-entered.
     */
    private void setDateByOffSet(String dateProp, int offSet, String targetDateProp) {
        Date newDate = TradeBusinessHelper.callDelayAdjustSettleDate((DynamicObjectCollection) getModel().getValue("workcalendar"), (Date) getModel().getValue(dateProp), offSet, EmptyUtil.isNoEmpty(getModel().getValue("dateadjustmethod")) ? AdjustMethodEnum.valueOf((String) getModel().getValue("dateadjustmethod")) : AdjustMethodEnum.forward);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), targetDateProp, newDate);
    }

    /**
     * With offset 2 from bizdate this gives the spot date that the forward legs and terms are
     * measured from.
     */
    private Date getDateByOffSet(String dateProp, int offSet) {
        return TradeBusinessHelper.callDelayAdjustSettleDate((DynamicObjectCollection) getModel().getValue("workcalendar"), (Date) getModel().getValue(dateProp), offSet, EmptyUtil.isNoEmpty(getModel().getValue("dateadjustmethod")) ? AdjustMethodEnum.valueOf((String) getModel().getValue("dateadjustmethod")) : AdjustMethodEnum.forward);
    }

    /**
     * Overload for a date already held in hand, as used by calcOffSet.
     */
    private Date getDateByOffSet(Date date, int offSet) {
        return TradeBusinessHelper.callDelayAdjustSettleDate((DynamicObjectCollection) getModel().getValue("workcalendar"), date, offSet, EmptyUtil.isNoEmpty(getModel().getValue("dateadjustmethod")) ? AdjustMethodEnum.valueOf((String) getModel().getValue("dateadjustmethod")) : AdjustMethodEnum.forward);
    }

    /**
     * Offset first and term second. For example, bizdate with offset 2 and term "1d" gives the
     * spot date plus one day.
     */
    private void setDateByOffSetAndTerm(String dateProp, int offSet, String term, String targetDateProp) {
        Date offSetDate = TradeBusinessHelper.callDelayAdjustSettleDate((DynamicObjectCollection) getModel().getValue("workcalendar"), (Date) getModel().getValue(dateProp), offSet, EmptyUtil.isNoEmpty(getModel().getValue("dateadjustmethod")) ? AdjustMethodEnum.valueOf((String) getModel().getValue("dateadjustmethod")) : AdjustMethodEnum.forward);
        Date termDate = TermUtils.getDateByTerm(term, offSetDate);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), targetDateProp, termDate);
    }

    private void initSwapType() {
        // Overnight deals offer spot-to-spot and spot-to-forward, other deals offer
        // spot-to-forward and forward-to-forward. The shared spot-to-forward item is what lets
        // propertyChanged keep that type when the flag changes.
        boolean isOverNight = (boolean) getModel().getValue("isovernight");
        ComboEdit comboEdit = (ComboEdit) getControl("swaptype");
        List<ComboItem> data = new ArrayList<>(2);
        if (isOverNight) {
            data.add(new ComboItem((new LocaleString(ResManager.loadKDString("即期-即期", "ForexSwapsEdit_1", "tmc-tm-formplugin", new Object[0]))), ForexSwapsTypeEnum.SPOTTOSPOT.getValue()));
            data.add(new ComboItem((new LocaleString(ResManager.loadKDString("即期-远期", "ForexSwapsEdit_2", "tmc-tm-formplugin", new Object[0]))), ForexSwapsTypeEnum.SPOTTOFWD.getValue()));
            comboEdit.setComboItems(data);
        } else {
            data.add(new ComboItem((new LocaleString(ResManager.loadKDString("即期-远期", "ForexSwapsEdit_2", "tmc-tm-formplugin", new Object[0]))), ForexSwapsTypeEnum.SPOTTOFWD.getValue()));
            data.add(new ComboItem((new LocaleString(ResManager.loadKDString("远期-远期", "ForexSwapsEdit_3", "tmc-tm-formplugin", new Object[0]))), ForexSwapsTypeEnum.FWDTOFWD.getValue()));
            comboEdit.setComboItems(data);
        }
    }

    private void setAdjDate(String dateProp, String adjDateProp) {
        Date settleDate = (Date) this.getModel().getValue(dateProp);
        DynamicObjectCollection wc = (DynamicObjectCollection) this.getModel().getValue("workcalendar");
        String adjMtd = (String) getModel().getValue("dateadjustmethod");
        // Without a settlement date or an adjust method, the adjusted date keeps its previous
        // value. Unlike the offset helpers, there is no fallback to forward here.
        if (EmptyUtil.isAnyoneEmpty(settleDate, adjMtd)) {
            return;
        }
        AdjustMethodEnum adjMtdEnum = AdjustMethodEnum.valueOf(adjMtd);
        Date adjDate = TradeBusinessHelper.callAdjustSettleDate(wc, settleDate, adjMtdEnum);
        // Written with the ordinary setValue, so it reaches propertyChanged. None of the per-type
        // handlers list the adjusted-date fields, so no recalculation follows.
        this.getModel().setValue(adjDateProp, adjDate);
    }

    @Override
    protected void verifyInput(String key, final Object value, BeforeFieldPostBackEvent e) {
        super.verifyInput(key, value, e);
        Object swapType = getModel().getValue("swaptype");
        switch (key) {
            case "term_far":
            case "term":
                // 校验期限输入格式
                if (!TermUtils.isRightFormat(getModel(), getView(), value.toString())) {
                    e.setCancel(true);
                    getView().updateView(key);
                    return;
                }
                // 未录入掉期类型时，提示先录入掉期类型
                if (EmptyUtil.isEmpty(swapType)) {
                    getView().showTipNotification(ResManager.loadKDString("请先录入%s。", "SettleAdjustFarPlugin_7", "tmc-tm-formplugin", getModel().getProperty("swaptype").getDisplayName().getLocaleValue()), 2000);
                    getView().updateView(key);
                    e.setCancel(true);
                    return;
                }
                break;
            case "bizdate":
            case "settledate":
            case "settledate_far":
                // 业务日期、交割日期不可为空
                if (EmptyUtil.isEmpty(value)) {
                    getView().showTipNotification(ResManager.loadKDString("%s不能为空。", "SettleAdjustFarPlugin_3", "tmc-tm-formplugin", getModel().getProperty(key).getDisplayName().getLocaleValue()), 2000);
                    getView().updateView(key);
                    e.setCancel(true);
                    return;
                }
                // 未录入掉期类型时，提示先录入掉期类型
                if (EmptyUtil.isEmpty(swapType)) {
                    getView().showTipNotification(ResManager.loadKDString("请先录入%s。", "SettleAdjustFarPlugin_7", "tmc-tm-formplugin", getModel().getProperty("swaptype").getDisplayName().getLocaleValue()), 2000);
                    getView().updateView(key);
                    e.setCancel(true);
                    return;
                }
                break;
        }
        if (ForexSwapsTypeEnum.SPOTTOSPOT.getValue().equals(swapType) && "settledelay".equals(key)) {
            // The incoming value arrives as a string and an empty value counts as 0. In
            // spot-to-spot mode only 0 or 1 is accepted, which matches the limits setMinDate and
            // setMaxDate give the near date.
            int v = EmptyUtil.isEmpty(e.getValue()) ? 0 : Integer.parseInt((String) e.getValue());
            if (v > 1) {
                getView().showTipNotification(ResManager.loadKDString("即期-即期掉期类型下，即期偏移只能录入0或1。", "SettleAdjustFarPlugin_1", "tmc-tm-formplugin"), 2000);
                getView().updateView(key);
                e.setCancel(true);
            }
        } else if (ForexSwapsTypeEnum.SPOTTOFWD.getValue().equals(swapType)) {
            if (!(boolean) getModel().getValue("isovernight")) {
                // The near term is fixed at "0d" in this mode, so a far term of "0d" would put
                // both legs on the same term and is refused.
                if ("term_far".equals(key) && "0d".equals(value)) {
                    // 远端期限需大于近端期限
                    getView().showTipNotification(ResManager.loadKDString("远端期限需大于近端期限。", "SettleAdjustFarPlugin_2", "tmc-tm-formplugin"), 2000);
                    getView().updateView(key);
                    e.setCancel(true);
                }
            }
        } else if (ForexSwapsTypeEnum.FWDTOFWD.getValue().equals(swapType)) {
            if ("settledate".equals(key)) {
                // The incoming value is parsed as a yyyy-MM-dd string and compared with the far
                // date truncated to the day, so the near date must fall on a strictly earlier day.
                Date settleDay = TcDateUtils.stringToDate((String) e.getValue(), "yyyy-MM-dd");
                Date settleDayFar = (Date) getModel().getValue("settledate_far");
                if (settleDayFar != null && settleDay.compareTo(TcDateUtils.truncateDate(settleDayFar)) >= 0) {
                    // 近端交割日必须小于远端交割日。
                    getView().showTipNotification(ResManager.loadKDString("近端交割日必须小于远端交割日。", "SettleAdjustFarPlugin_4", "tmc-tm-formplugin"), 2000);
                    getView().updateView(key);
                    e.setCancel(true);
                }
            }
            if ("settledate_far".equals(key)) {
                Date settleDayFar = TcDateUtils.stringToDate((String) e.getValue(), "yyyy-MM-dd");
                Date settleDay = (Date) getModel().getValue("settledate");
                // The mirror check for the far leg: it must fall on a strictly later day than the
                // truncated near date.
                if (settleDay != null && settleDayFar.compareTo(TcDateUtils.truncateDate(settleDay)) <= 0) {
                    // 远端交割日必须大于近端交割日。
                    getView().showTipNotification(ResManager.loadKDString("远端交割日必须大于近端交割日。", "SettleAdjustFarPlugin_5", "tmc-tm-formplugin"), 2000);
                    getView().updateView(key);
                    e.setCancel(true);
                }
            }
            if ("term".equals(key)) {
                // Both terms are applied to MAX_DATE and the results compared, which orders the
                // terms by length. A near term equal to or longer than the far term is refused.
                if (TermUtils.getDateByTerm((String) e.getValue(), MAX_DATE).compareTo(TermUtils.getDateByTerm((String) getModel().getValue("term_far"), MAX_DATE)) >= 0) {
                    // 近端期限需小于远端期限。
                    getView().showTipNotification(ResManager.loadKDString("近端期限需小于远端期限。", "SettleAdjustFarPlugin_6", "tmc-tm-formplugin"), 2000);
                    getView().updateView(key);
                    e.setCancel(true);
                }
                // This check runs even if the one above already cancelled, so both tips can appear
                // for the same input.
                if ("0d".equals(e.getValue())) {
                    // 远期-远期掉期类型下，近端为远期交易，近端期限需大于等于1d
                    getView().showTipNotification(ResManager.loadKDString("远期-远期掉期类型下，近端为远期交易，近端期限需大于等于1d。", "SettleAdjustFarPlugin_8", "tmc-tm-formplugin"), 2000);
                    getView().updateView(key);
                    e.setCancel(true);
                }
            }
            // The mirror of the term check: a far term no longer than the current near term is
            // refused.
            if ("term_far".equals(key) && TermUtils.getDateByTerm((String) e.getValue(), MAX_DATE).compareTo(TermUtils.getDateByTerm((String) getModel().getValue("term"), MAX_DATE)) <= 0) {
                // 远端期限需大于近端期限
                getView().showTipNotification(ResManager.loadKDString("远端期限需大于近端期限。", "SettleAdjustFarPlugin_2", "tmc-tm-formplugin"), 2000);
                getView().updateView(key);
                e.setCancel(true);
            }
        }
    }

}
