/*
 * Edits one price rule reference in a form that talks to its parent view: on creation it takes a
 * "pricerule" id from the show parameter, on binding it locks the field when the parent bill is
 * submitted or audited, and on the "ok" operation it hands the current value back to the parent
 * and closes.
 */
package kd.tmc.tm.formplugin.requestnote;

import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 价格规则编辑插件
 */
public class PriceRuleEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A null or empty id leaves the field at its default, so the form starts with no rule
        // selected.
        Long pricerule = (Long) this.getView().getFormShowParameter().getCustomParam("pricerule");
        if (EmptyUtil.isNoEmpty(pricerule)) {
            this.getModel().setValue("pricerule", pricerule);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView parentView = this.getView().getParentView();
        // Only a parent shown through a BillShowParameter is checked; with no parent view the
        // field stays editable.
        if (parentView != null && parentView.getFormShowParameter() instanceof BillShowParameter){
            BillOperationStatus billStatus = ((BillShowParameter) parentView.getFormShowParameter()).getBillStatus();
            if (BillOperationStatus.AUDIT == billStatus || BillOperationStatus.SUBMIT == billStatus) {
                // 上级单据已提交或已审核时不允许修改价格规则
                this.getView().setEnable(Boolean.FALSE, "pricerule");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operate = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("ok".equals(operate)) {
            this.getView().returnDataToParent(this.getModel().getValue("pricerule"));
            // Clearing the changed flag before closing keeps the close from treating the returned
            // value as an unsaved edit.
            this.getModel().setDataChanged(false);
            this.getView().close();
        }
    }
}
