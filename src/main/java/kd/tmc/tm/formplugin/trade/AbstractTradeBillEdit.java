/*
 * Base edit plugin that lets the user pick a pricing rule for a trade bill. A toolbar click opens
 * the tm_priceruledialog form modally with callback id pricerule, and closedCallBack handles its
 * result. A returned DynamicObject sets the bill's pricing rule and reference date, while a
 * returned Map opens the named md_pricerule bill in view mode in a new tab. afterBindData also
 * settles the bill's changed flag after loading.
 */
package kd.tmc.tm.formplugin.trade;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 *@Description: 交易单基类，用于获取定价规则
 */

public abstract class AbstractTradeBillEdit extends AbstractTmcBillEdit {
    
 
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (("bar_pricerule".equalsIgnoreCase(evt.getItemKey()))) {
            
            CloseCallBack closeCallBack = new CloseCallBack(this, "pricerule");
            FormShowParameter param = new FormShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setHasRight(true);
            param.setFormId("tm_priceruledialog");
            DynamicObject pricerule = (DynamicObject) this.getModel().getValue("pricerule");
            // The current rule id, reference date and bill status are passed only when a rule is
            // already set; otherwise the dialog opens with no preset.
            if (EmptyUtil.isNoEmpty(pricerule)) {
                Date referDate = (Date) this.getModel().getValue("referdate");
                if (referDate != null) {
                    // Sent as a yyyy-MM-dd string; a missing date is simply not passed.
                    param.setCustomParam("referdate", DateUtils.formatString(referDate, "yyyy-MM-dd"));
                }
                param.setCustomParam("pricerule", pricerule.getLong("id"));
                param.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
            }
            param.setCloseCallBack(closeCallBack);
            this.getView().showForm(param);
        }
    } 
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
        // Only a copied bill opened as new stays marked changed. Every other bind clears the flag
        // after the superclass runs, so values written by the superclass's bind handling do not
        // count as edits.
        if (param.containsKey("iscopy") && ((Boolean) param.get("iscopy"))
                && (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW)) {
            this.getModel().setDataChanged(true);
        } else {
            this.getModel().setDataChanged(false);
        }
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Only results tagged pricerule, from the dialog opened in itemClick, are handled here; an
        // empty result does nothing.
        if ("pricerule".equals(event.getActionId())) {
            Object object = event.getReturnData();
            if (EmptyUtil.isNoEmpty(object)) {
                if (object instanceof DynamicObject) {
                    DynamicObject data = (DynamicObject) object;
                    DynamicObject pricerule = (DynamicObject) data.get("pricerule");
                    this.getModel().setValue("pricerule", pricerule);
                    this.getModel().setValue("referdate", data.get("referdate"));
                } else if (object instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) object;
                    // pkId identifies the pricing rule to display; the trade bill itself is not
                    // changed.
                    Object pkId = map.get("pkId");
                    BillShowParameter billShowParameter = new BillShowParameter();
                    String formid = "md_pricerule";
                    billShowParameter.setFormId(formid);
                    billShowParameter.setPkId(pkId);
                    billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    billShowParameter.setStatus(OperationStatus.VIEW);
                    this.getView().showForm(billShowParameter);
                }
            }
        }
    }
}
