/*
 * Drives the spot forex request-note edit page by extending the shared request-note editor and
 * wiring the spotinfo entry's fields to its inherited helpers. propertyChanged dispatches each
 * field change by name. The delivery date is defaulted from the trade date when the form is
 * created, when a row is added and when the trade date changes. Both currency pickers get an F7
 * filter that either keeps or excludes the organization's configured currencies, depending on the
 * business type. beforeFieldPostBack rejects a typed delivery date when there is no trade date or
 * when the date falls before it.
 */
package kd.tmc.tm.formplugin.requestnote;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.tmc.fbp.common.helper.WorkCalendarHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.common.enums.ForexBizTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * desc: 即期外汇申请单编辑页面
 */
public class ReqNoteSpotEdit extends RequestNoteEdit implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        // Calls super first so the parent's listeners stay registered, then makes this class the
        // F7 handler for both currency pickers so beforeF7Select can filter them.
        super.registerListener(e);
        BasedataEdit spcurrin = this.getView().getControl("spotcurrencytypein");
        spcurrin.addBeforeF7SelectListener(this);
        BasedataEdit spcurrout = this.getView().getControl("spotcurrencytypeout");
        spcurrout.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObjectCollection spotInfos = this.getModel().getEntryEntity("spotinfo");
        // Every row present right after creation gets a default delivery date;
        // setApplyDeliveryDate skips rows with no trade date.
        for (int i = 0; i < spotInfos.size(); i++) {
            this.setApplyDeliveryDate(i);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        String name = entryProp.getName();
        if (StringUtils.equals(name, "spotinfo")) {
            // Only the first added row is handled, so when one event adds several rows the others
            // get no default delivery date here.
            int insertRow = e.getRowDataEntities()[0].getRowIndex();
            this.setApplyDeliveryDate(insertRow);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set is read, and the row index comes from it.
        ChangeData changeData = e.getChangeSet()[0];
        int focusRow = changeData.getRowIndex();

        switch(name) {
            case "spotbusinesstype":
                this.setDeftCurrency("spotinfo", changeData);
                break;
            case "spotcurrencytypein":
                this.doAfterCurrChange(focusRow, "spotamountin", "spotcurrencytypein",
                        "spotcurrencytypeout", "spotexchangequotation");
                break;
            case "spotcurrencytypeout":
                this.doAfterCurrChange(focusRow, "spotamountout", "spotcurrencytypein",
                        "spotcurrencytypeout", "spotexchangequotation");
                break;
            case "spotamountin":
                this.clearAmount(focusRow, "spotamountin", "spotamountout");
                break;
            case "spotamountout":
                this.clearAmount(focusRow, "spotamountout", "spotamountin");
                break;
            case "spotexchangequotation":
                // Changing the quotation mode re-applies the inherited enablement of the two
                // rate-bound fields and then clears both bounds on the row.
                this.setRateEnable(focusRow, "spotexchangequotation", "spotexpectratebottom", "spotexpectratetop");
                this.getModel().setValue("spotexpectratebottom", null, focusRow);
                this.getModel().setValue("spotexpectratetop", null, focusRow);
                break;
            case "spbizdate":
                // A new trade date recomputes the delivery date and overwrites any date the user
                // had entered.
                this.setApplyDeliveryDate(focusRow);
                break;
            case "spotapplydeliverydate":
                this.checkDelDate(focusRow, "spbizdate", "spotapplydeliverydate");
                break;
            case "spotexpectratetop":
                // The last argument names the column being edited; the inherited checkRate
                // receives it together with both bound columns.
                this.checkRate(focusRow, "spotexpectratebottom", "spotexpectratetop", "spotexpectratetop");
                break;
            case "spotexpectratebottom":
                this.checkRate(focusRow, "spotexpectratebottom", "spotexpectratetop", "spotexpectratebottom");
            default:
                break;
        }
    }

    /**
     * Writes spotapplydeliverydate from the row's spbizdate using
     * WorkCalendarHelper.getNextWorkDate with a null first argument and an offset of 2. An empty
     * trade date leaves the delivery date as it was.
     */
    private void setApplyDeliveryDate(int focusRow) {
        Date bizDate = (Date)this.getModel().getValue("spbizdate", focusRow);
        if (EmptyUtil.isNoEmpty(bizDate)) {
            this.getModel().setValue("spotapplydeliverydate", WorkCalendarHelper.getNextWorkDate(null, bizDate, 2), focusRow);
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt){
        String key=((BasedataEdit)evt.getSource()).getKey();
        // With type sell, spotcurrencytypein is limited to the listed currencies ("in"), and with
        // type buy, spotcurrencytypeout is. Every other combination uses "not in"; for example,
        // sell with spotcurrencytypeout excludes them. The inherited getCurrType builds the
        // filter.
        if("spotcurrencytypein".equals(key) || "spotcurrencytypeout".equals(key)){
            String busType=(String) this.getModel().getValue("spotbusinesstype");
            if((ForexBizTypeEnum.sell.getValue().equals(busType) && "spotcurrencytypein".equals(key))
                    ||(ForexBizTypeEnum.buy.getValue().equals(busType) && "spotcurrencytypeout".equals(key))){
                this.getCurrType(evt,"in");
            }else{
                this.getCurrType(evt,"not in");
            }
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control)e.getSource();
        String key = source.getKey();
        Object v = e.getValue();
        switch(key) {
            // Checks the raw typed value before it reaches the model. Cancelling drops the value,
            // and updateView redraws the cell with the stored one.
            case "spotapplydeliverydate":
                if(EmptyUtil.isEmpty(this.getModel().getValue("spbizdate"))){
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请先输入交易日。", "ReqNoteSpotEdit_1", "tmc-tm-formplugin", new Object[0]));
                    this.getView().updateView("spotapplydeliverydate",e.getRowIndex());
                    break;
                }
                // The posted value is a yyyy-MM-dd string that is parsed before being compared
                // with the trade date; a date equal to the trade date passes.
                if (EmptyUtil.isNoEmpty(v) && TcDateUtils.stringToDate((String)v,"yyyy-MM-dd").before((Date) this.getModel().getValue("spbizdate"))) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("交割日不能小于交易日。", "ReqNoteSpotEdit_2", "tmc-tm-formplugin", new Object[0]));
                    this.getView().updateView("spotapplydeliverydate",e.getRowIndex());
                }
            default:
                break;
        }
    }

}
