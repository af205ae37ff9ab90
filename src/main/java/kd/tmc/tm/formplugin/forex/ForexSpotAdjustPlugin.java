/*
 * Keeps a bill's trade date, settlement date and settlement delay in step while it is edited. The
 * settlement date is recomputed from the trade date, the delay and the work calendar in two cases:
 * when a new bill without a reqnoteno value is bound, and whenever bizdate, settledelay or
 * workcalendar changes. When the user edits the settlement date, the delay is worked back from the
 * two dates instead. The delay is written through TmcViewInputHelper rather than setValue, while
 * the settlement date goes through setValue and so reaches the settledate branch of
 * propertyChanged.
 */
package kd.tmc.tm.formplugin.forex;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.DateEdit;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.WorkCalendarHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 *描述：现汇交易调整插件
 */
public class ForexSpotAdjustPlugin extends AbstractTmcBillEdit {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Only a new bill with an empty reqnoteno gets a computed settlement date on binding; a
        // new bill that already has a reqnoteno keeps the date it was bound with.
        if(getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)
        && EmptyUtil.isEmpty(getModel().getValue("reqnoteno"))){
            callSettleDate();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        // Only the first entry of the change set is read, which is the new value of the edited
        // field.
        Object newValue = args.getChangeSet()[0].getNewValue();
        switch (propName){
            case "bizdate":
                Date bizdate = (Date)newValue;
                if( EmptyUtil.isNoEmpty(bizdate)){
                    // Stops the settlement date picker from offering days before the new trade
                    // date; clearing the trade date leaves the previous minimum in place.
                    DateEdit edit = (DateEdit) this.getView().getControl("settledate");
                    edit.setMinDate(bizdate);
                }
                // Runs even when the trade date was cleared; callSettleDate then leaves the
                // settlement date as it is.
                callSettleDate();
                break;
            case "settledelay":
            case "workcalendar":
                callSettleDate();
                break;
            case "settledate":
                // A non-working settlement date only raises a tip: the value is kept and the delay
                // is still recomputed from it below.
                if(EmptyUtil.isNoEmpty(newValue) && !WorkCalendarHelper.isWorkDay((DynamicObjectCollection) getModel().getValue("workcalendar"),(Date) newValue)){
                    getView().showTipNotification(ResManager.loadKDString("注意：选择的交割日期为非工作日。","DeliveryDate_NoWorkDate", "tmc-tm-formplugin",new Object[0]));
                }
                callSettleDelay();
                break;
            default:
                break;
        }
    }

    /**
     * Derives the settlement date through TradeBusinessHelper from the trade date with its time
     * part stripped, the delay and the calendar. Nothing is written when the trade date is empty.
     */
    private void callSettleDate() {
        Date bizDate = (Date)getModel().getValue("bizdate");
        DynamicObjectCollection wc = (DynamicObjectCollection)getModel().getValue("workcalendar");// 工作日历
        if (EmptyUtil.isNoEmpty(bizDate)){
            int settleDelay = (int)getModel().getValue("settledelay");
            Date settleDate = TradeBusinessHelper.callSettleDelayDate(wc,TcDateUtils.truncateDate(bizDate),settleDelay);
            getModel().setValue("settledate",settleDate);
        }
    }

    /**
     * Reverse of callSettleDate: counts the delay between the trade and settlement dates on the
     * calendar. If either date is empty, settledelay is left unchanged.
     */
    private void callSettleDelay() {
        Date bizdate = (Date) getModel().getValue("bizdate");
        Date settledate = (Date) getModel().getValue("settledate");
        DynamicObjectCollection wc = (DynamicObjectCollection)getModel().getValue("workcalendar");// 工作日历
        //交割日 不为空 && 交易日 不为空
        if(EmptyUtil.isNoEmpty(bizdate) && EmptyUtil.isNoEmpty(settledate)){
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"settledelay",TradeBusinessHelper.callSettleDelayDay(wc,bizdate,settledate));
        }
    }
}
