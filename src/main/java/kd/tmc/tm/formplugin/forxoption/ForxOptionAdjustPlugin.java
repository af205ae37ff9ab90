/*
 * Keeps the dates of an option trade form in step with one another, using the working calendar
 * held in the model's workcalendar value. The settle date is bizdate moved settledelay days
 * through that calendar, then moved again by term when the model has a term property. The settle
 * date is then adjusted by the chosen dateadjustmethod. The exercise date (adjexpiredate) steps
 * back settledelay days from that adjusted date, and the premium date is bizdate plus settledelay
 * days. The steps must run in this order because each one reads the field that the step before it
 * wrote.
 */
package kd.tmc.tm.formplugin.forxoption;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.common.util.TermUtils;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public class ForxOptionAdjustPlugin extends AbstractTmcBillEdit {
    private static Log logger = LogFactory.getLog(ForxOptionAdjustPlugin.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            // A new bill that already carries reqnoteno keeps its loaded dates and returns before
            // anything is computed, so no picker range is set for it either.
            if (EmptyUtil.isNoEmpty(this.getModel().getValue("reqnoteno"))) {
                return;
            }
            this.callSettleDate();
            this.callAdjustSettleDate();
            this.setAdjexpireDateRange();
            this.calculatePremiumDate();
        }else{
            this.setAdjexpireDateRange();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        switch (propName) {
            case "settledate":
                // settledelay is read before callTerm may rewrite it; the premium date depends
                // only on bizdate and settledelay, so it is recomputed only when the delay
                // actually changed.
                int oldSettleDelay = (Integer) this.getModel().getValue("settledelay");// 结算延期天数
                this.callTerm();
                this.callAdjustSettleDate();
                this.calAdjustExpireDate();
                int newSettleDelay = (Integer) this.getModel().getValue("settledelay");// 结算延期天数
                if (oldSettleDelay != newSettleDelay) {
                    this.calculatePremiumDate();// 收取期权费日期计算
                }
                break;
            // Any change to these inputs rebuilds the whole chain forward from bizdate: settle
            // date, adjusted settle date, exercise date, premium date, then the exercise picker
            // range.
            case "bizdate":
            case "settledelay":
            case "term":
            case "dateadjustmethod":
                this.callSettleDate();
                this.callAdjustSettleDate();
                this.calAdjustExpireDate();
                this.calculatePremiumDate();
                this.setAdjexpireDateRange();
                break;
            case "workcalendar":
            	this.callAdjustSettleDate();
            	break;
            case "adjustsettledate":
                this.calAdjustExpireDate();
                this.setAdjexpireDateRange();
                break;
            default:
                break;
        }
    }
    
    /**
     * 结算日期
     */
    private void callSettleDate() {
        Date bizdate = (Date) this.getModel().getValue("bizdate");
        logger.info("[bizdate] = " + bizdate);
        if (!EmptyUtil.isEmpty(bizdate)) {
        	// The Integer cast unboxes the value, so a null settledelay throws
        	// NullPointerException here.
        	int settleDelay = (Integer) this.getModel().getValue("settledelay");// 结算延期天数
            DynamicObjectCollection wc = (DynamicObjectCollection) this.getModel().getValue("workcalendar");//工作日历
            Date settleDate = TradeBusinessHelper.callSettleDelayDate(wc, bizdate, settleDelay);
            // 有期限字段时按期限推算结算日期
            if(this.getModel().getProperty("term")!=null){
                String term = (String) this.getModel().getValue("term");
                settleDate = TermUtils.getDateByBaseDate4ymd(term, settleDate);
            }
            ((DateEdit)this.getControl("settledate")).setMinDate(bizdate);
            logger.info("[settleDate0] = " + settleDate);
            // Written without a property-change event so that the settledate branch, which
            // recomputes settledelay and term from the settle date, does not run and rewrite the
            // values just used.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "settledate", settleDate);
        }
    }
    /**
     * 结算调整
     */
	private void callAdjustSettleDate() {
        Date settleDate = (Date) this.getModel().getValue("settledate");
        logger.info("[settleDate1] = " + settleDate);
        if (EmptyUtil.isNoEmpty(settleDate)) {
            // valueOf needs the stored string to match an AdjustMethodEnum constant name exactly;
            // any other value throws IllegalArgumentException.
            AdjustMethodEnum adjustmethod = AdjustMethodEnum.valueOf((String) this.getModel().getValue("dateadjustmethod"));
            DynamicObjectCollection wc = (DynamicObjectCollection) this.getModel().getValue("workcalendar");
            // The time of day is dropped before the calendar adjustment, so only the date part
            // decides the result.
            Date  ad_settleDate= TradeBusinessHelper.callAdjustSettleDate(wc,TcDateUtils.truncateDate(settleDate), adjustmethod);   // 日期调整
            logger.info("[ad_settleDate] = " + ad_settleDate);
            this.getModel().setValue("adjustsettledate", ad_settleDate);
        }
    }
	/**
	 * 行权日期计算
	 */
    private void calAdjustExpireDate() {
        Date ad_settleDate = (Date) this.getModel().getValue("adjustsettledate");
        IDataEntityProperty property = this.getModel().getProperty("adjexpiredate");
        int settleDelay = (Integer) this.getModel().getValue("settledelay");// 结算延期天数
        // The exercise date is written only when there is an adjusted settle date and the model
        // defines adjexpiredate; the negated delay moves backwards through the calendar.
        if (EmptyUtil.isNoEmpty(ad_settleDate) && EmptyUtil.isNoEmpty(property)) {
            DynamicObjectCollection wc = (DynamicObjectCollection) this.getModel().getValue("workcalendar");//工作日历
            this.getModel().setValue("adjexpiredate", TradeBusinessHelper.callSettleDelayDate(wc, ad_settleDate, -settleDelay));
        }
    }

    private void calculatePremiumDate() {
        Date bizdate = (Date) this.getModel().getValue("bizdate");
        int settleDelay = (Integer) this.getModel().getValue("settledelay");// 结算延期天数
        if (EmptyUtil.isNoEmpty(bizdate)) {
            DynamicObjectCollection wc = (DynamicObjectCollection) this.getModel().getValue("workcalendar");//工作日历
            Date premiumDate = TradeBusinessHelper.callSettleDelayDate(wc, bizdate, settleDelay);
            this.getModel().setValue("premiumdate", premiumDate);
        }
    }
    /**
     * 设置行权日段范围
     */
    private void setAdjexpireDateRange() {
        Date bizdate = (Date) this.getModel().getValue("bizdate");
        // The exercise date picker is limited to the span from bizdate to the adjusted settle
        // date; each bound is set only when its date is present, otherwise an earlier bound stays
        // in place.
        DateEdit dateEdit = (DateEdit) this.getControl("adjexpiredate");
        if (bizdate != null) {
        	dateEdit.setMinDate(bizdate);
        }
        Date adjustSettleDate = (Date) this.getModel().getValue("adjustsettledate");
        if (adjustSettleDate != null) {
        	dateEdit.setMaxDate(adjustSettleDate);
        }
    }
    /**
     * 根据结算日期计算结算延期天数和期限
     */
    private void callTerm() {
        Date settleDate = (Date) this.getModel().getValue("settledate");
        Date bizDate = (Date) this.getModel().getValue("bizdate");
        if (EmptyUtil.isNoEmpty(bizDate) && EmptyUtil.isNoEmpty(settleDate)) {
        	DynamicObjectCollection wc = (DynamicObjectCollection) this.getModel().getValue("workcalendar");//工作日历
        	// offsetDate is bizdate plus 2 working days; a settle date after it caps settledelay
        	// at 2, and an earlier one gets the calendar's day count between bizdate and the
        	// settle date.
        	Date offsetDate = TradeBusinessHelper.callSettleDelayDate(wc, bizDate, 2);
            if (settleDate.after(offsetDate)) {// 2天后
            	TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "settledelay", 2);
            } else {
                int offset_new = TradeBusinessHelper.callSettleDelayDay(wc, bizDate, settleDate);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "settledelay", offset_new);
            }
            // term is the year/month/day gap from offsetDate to the settle date; it is set without
            // an event so the bizdate/term branch cannot recompute and overwrite the settle date
            // the user entered.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "term", TcDateUtils.getDiffYMD(offsetDate, settleDate));
        }
    }


}
