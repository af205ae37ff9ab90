/*
 * Form plugin for a bill that records hedge profit-and-loss confirmation, settlement and audit. It
 * keeps plconfirmstatus consistent with the isplconfirm flag and with whether the bill can be
 * confirmed at all. It also locks or unlocks fields and toolbar buttons after data binding, based
 * on the effective bill status from getBillStatus. When that status is locked, a per-product
 * method reopens certain fields depending on the business operation. Successful status-changing
 * operations trigger a refresh, and a settle run on an edited form carries a flag in its operation
 * options.
 */
package kd.tmc.tm.formplugin.business;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Container;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.enums.ExRateCalMethodEnum;
import kd.tmc.tm.common.enums.PlConfirmStatusEnum;
import kd.tmc.tm.common.enums.SwapTypeEnum;
import kd.tmc.tm.common.helper.BusinessBillHelper;
import kd.tmc.tm.common.helper.PlHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 保值收益确认平台插件相关
 */
public class PlConfirmEdit extends AbstractTmcBillEdit {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        // Only these six operation keys trigger a refresh. A null or failed result skips it, so
        // the form keeps the user's unsaved state after a failed operation.
        if ((StringUtils.equals("plconfirm", formOperate.getOperateKey()) ||
                StringUtils.equals("unplconfirm", formOperate.getOperateKey()) ||
                StringUtils.equals("settle", formOperate.getOperateKey()) ||
                StringUtils.equals("unsettle", formOperate.getOperateKey()) ||
                StringUtils.equals("audit", formOperate.getOperateKey()) ||
                StringUtils.equals("unaudit", formOperate.getOperateKey()))
                && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            //操作成功刷新页面
            this.getView().invokeOperation("refresh");
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        // A change of rate calculation method can change whether the bill supports confirmation,
        // so the status is derived again here.
        if (propName.equals("exratecalmtd")) {
            if (BusinessBillHelper.cannotPlConfirm(this.getModel().getDataEntity())) {
                //不支持保值收益确认，设置为false
                this.getModel().setValue("isplconfirm", Boolean.FALSE);
                // The status is written after the flag, so None is the last value written even if
                // setting the flag triggers other handlers.
                this.getModel().setValue("plconfirmstatus", PlConfirmStatusEnum.None.getValue());
            } else {
                Boolean isPlConfim = (Boolean) this.getModel().getValue("isplconfirm");
                this.getModel().setValue("plconfirmstatus", isPlConfim ? PlConfirmStatusEnum.Confirmed.getValue() : PlConfirmStatusEnum.ToBeConfirmed.getValue());
            }
        }
        if (propName.equals("isplconfirm")) {
            Boolean isPlConfim = (Boolean) this.getModel().getValue("isplconfirm");
            this.getModel().setValue("plconfirmstatus", isPlConfim ? PlConfirmStatusEnum.Confirmed.getValue() : PlConfirmStatusEnum.ToBeConfirmed.getValue());
        }
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Defaults are applied only to bills opened in add-new mode; bills that already exist keep
        // their stored flag and status.
        if (OperationStatus.ADDNEW.getValue() == this.getView().getFormShowParameter().getStatus().getValue()) {
            if (BusinessBillHelper.cannotPlConfirm(this.getModel().getDataEntity())) {
                //不支持保值收益确认
                this.getModel().setValue("isplconfirm", Boolean.FALSE);
                this.getModel().setValue("plconfirmstatus", PlConfirmStatusEnum.None.getValue());
                this.getModel().setDataChanged(false);
            } else {
                Boolean isPlConfim = (Boolean) this.getModel().getValue("isplconfirm");
                this.getModel().setValue("plconfirmstatus", isPlConfim ? PlConfirmStatusEnum.Confirmed.getValue() : PlConfirmStatusEnum.ToBeConfirmed.getValue());
            }
        }
        // Runs in every mode, so field locking is reapplied each time data is bound.
        this.enableControl();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey =  op.getOperateKey();
        if("settle".equals(operateKey)){
            //如果在结算操作之前，数据发生变化：表单值发生了改动
            if(this.getModel().getDataChanged()){
                // Passed as a string operation variable so that code handling the settle operation
                // can tell the form was edited before settling.
                op.getOption().setVariableValue(
                        "DataChangedBeforeSettle", "true");
            }
        }

    }

    protected void enableControl() {
        //无状态、暂存、提交时以下字段可录入修改，删除、保存、修改、提交按钮可见；
        //其他状态（含已生成收付款单的结算中）锁定，再按产品类型放开部分字段。
        String billStatus = getBillStatus();
        // Editable when the effective status is empty, saved or submitted. Because getBillStatus
        // returns SETTLE_ING once receipt or payment bills exist, a bill whose stored status is
        // still saved becomes locked at that point.
        Boolean defaultSet = EmptyUtil.isEmpty(billStatus) ||
                TcBillStatusEnum.SAVE.getValue().equals(billStatus) ||
                TcBillStatusEnum.SUBMIT.getValue().equals(billStatus);
        this.getView().setEnable(defaultSet, new String[]{"execexrate", "plamt", "settleamount", "baseexrate", "baseplamt"});
        this.getView().setEnable(defaultSet, new String[]{"entrydetail", "fs_baseinfo", "panelrec", "panelpay", "isplconfirm", "plsettledate", "deliverydate"});
        this.getView().setVisible(defaultSet, new String[]{"bar_del", "bar_save", "bar_modify", "bar_submit"});
        // Every child control of the header panel gets the same enabled state, so header fields
        // need not be listed one by one.
        Container panel = (Container) this.getView().getControl("field_head");
        // The header panel may be absent from the form, so it is skipped rather than dereferenced.
        if (EmptyUtil.isNoEmpty(panel)) {
            panel.getItems().forEach(s -> getView().setEnable(defaultSet, s.getKey()));
        }
        // In editable states everything is already enabled, so no product-specific unlocking is
        // needed.
        if (defaultSet) {
            return;
        }
        // Per-product unlocking only happens when this helper allows it for the bill; otherwise
        // every field above stays locked.
        if (!PlHelper.isEnableCommonForPlConfirm(this.getModel().getDataEntity())) {
            return;
        }
        //锁定
        DynamicObject productType = ((DynamicObject)this.getModel().getValue("tradebill")).getDynamicObject("protecttype");//获取产品类型节点。
        // The trade bill's protection type number is mapped to an entity name, and the switch
        // dispatches on that name.
        String entityType = ProductTypeEnum.getEnumByValue(productType.getString("number")).getEntity();
        // Entity names not listed here get no case, so all fields stay locked for them.
        switch (entityType) {
            case "tm_forex":
                enableControl_Forex();
                break;
            case "tm_forex_forward":
            case "tm_forex_swaps":
                enableControl_ForexFwd();
                break;
            case "tm_forex_options":
                enableControl_ForexOption();
                break;
            case "tm_structdeposit":
                enableControl_StructDeposit();
                break;
            case "tm_rateswap":
                enableControl_RateSwap();
                break;
        }
    }

    /**
     * 即期产品
     * 平盘才允许录入字段
     */
    protected void  enableControl_Forex(){
        String billStatus = getBillStatus();
        String op = (String) this.getModel().getValue("operate");//业务操作类型
        // The operate value must match a BizOperateEnum constant name, because valueOf is used.
        BizOperateEnum opEnum = BizOperateEnum.valueOf(op);
        switch (opEnum) {
            case flat:
                // For a flat operation, execution rate and P&L amount open only when audited.
                // Example: status SETTLE_ING gives false. The base-currency fields open in every
                // status.
                Boolean enable = TcBillStatusEnum.AUDIT.getValue().equals(billStatus);
                getView().setEnable(enable, new String[]{"execexrate", "plamt"});
                getView().setEnable(Boolean.TRUE, new String[]{ "baseexrate", "baseplamt"});
                break;
            // The bdelivery operation reopens nothing, and neither does any other operation.
            case bdelivery:
                break;
        }

    }
    /**
     * 远期、掉期产品
     * <p>
     * 执行本位币汇率、本位币金额始终允许录入；执行汇率、平盘金额按以下条件：
     * 平盘、展期、到期：仅已审核时允许录入。
     * 到期（不可交割）：仅已审核时允许录入，其他交割方式允许录入。
     * 交割（汇率计算方式）：仅已审核时允许录入，其他计算方式允许录入。
     */
    protected void  enableControl_ForexFwd(){
        // Starts as false, so operations without a case here keep execexrate and plamt locked.
        Boolean enable = false;
        String billStatus = getBillStatus();
        DynamicObject tradeBill = (DynamicObject) this.getModel().getValue("tradebill");
        String deliveryWay = tradeBill.getString("deliveryway");//交割方式
        String op = (String) this.getModel().getValue("operate");//业务操作类型
        String calMtd = (String) this.getModel().getValue("exratecalmtd");//本位币汇率计算方式
        BizOperateEnum opEnum = BizOperateEnum.valueOf(op);
        switch (opEnum) {
            case flat:
            case flat_n:
            case flat_f:
                enable = TcBillStatusEnum.AUDIT.getValue().equals(billStatus);
                break;
            case expiredey:
            case expiredey_n:
            case expiredey_f:
                // Example: expiry on a non-deliverable deal while settling gives false. Expiry on
                // any other delivery way gives true in any locked status.
                if(DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)){
                    enable = TcBillStatusEnum.AUDIT.getValue().equals(billStatus);
                }else{
                    enable = true;
                }
                break;
            case bdelivery:
            case bdelivery_n:
            case bdelivery_f:
                // Only the Rate calculation method ties entry to audited status; other methods
                // always allow entry.
                if (ExRateCalMethodEnum.Rate.getValue().equals(calMtd)){
                    enable = TcBillStatusEnum.AUDIT.getValue().equals(billStatus);
                }else{
                    enable = true;
                }
                break;
            case defer:
            case defer_f:
            case defer_n:
            case maudate:
            case maudate_f:
            case maudate_n:
                enable = TcBillStatusEnum.AUDIT.getValue().equals(billStatus);
                break;
        }
        getView().setEnable(enable, new String[]{"execexrate", "plamt"});
        // Unlike the spot case, base rate and base amount are opened for every operation,
        // including operations without a case.
        getView().setEnable(true, new String[]{ "baseexrate", "baseplamt"});
    }

    /**
     * 期权产品
     * 执行本位币汇率、本位币金额始终允许录入；另按以下条件：
     * 平盘：已审核时允许录入平盘金额、结算金额字段。
     * 行权：允许录入执行汇率、平盘金额、结算金额字段；不可交割时仅已审核允许录入。
     * 放弃：允许录入执行汇率、平盘金额字段。
     */
    protected void enableControl_ForexOption(){
        String billStatus = getBillStatus();
        DynamicObject tradeBill = (DynamicObject) this.getModel().getValue("tradebill");
        String deliveryWay = tradeBill.getString("deliveryway");//交割方式
        String op = (String) this.getModel().getValue("operate");//业务操作类型
        BizOperateEnum opEnum = BizOperateEnum.valueOf(op);
        switch (opEnum) {
            case flat:
                // For a flat operation the settlement amount and plamt open only when audited, and
                // execexrate stays locked.
                Boolean enable = TcBillStatusEnum.AUDIT.getValue().equals(billStatus);
                getView().setEnable(enable, new String[]{"settleamount", "plamt"});
                getView().setEnable(Boolean.TRUE, new String[]{"baseexrate", "baseplamt"});
                break;
            case exercise:
                Boolean enable2;
                // Example: exercising a non-deliverable option while settling locks execexrate,
                // plamt and settleamount. With a deliverable option they open.
                if(DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)){
                    enable2 = TcBillStatusEnum.AUDIT.getValue().equals(billStatus);
                }else{
                    enable2 = true;
                }
                getView().setEnable(enable2, new String[]{"execexrate", "plamt","settleamount"});
                getView().setEnable(Boolean.TRUE, new String[]{ "baseexrate", "baseplamt"});
                break;
            // Giving up always opens execexrate and plamt; settleamount stays locked.
            case giveup:
                getView().setEnable(true, new String[]{"execexrate",  "plamt"});
                getView().setEnable(Boolean.TRUE, new String[]{ "baseexrate", "baseplamt"});
                break;
        }
    }

    /**
     * 结构性存款
     * 付款：允许录入执行本位币汇率、本位币金额。
     */
    protected void enableControl_StructDeposit(){
        String op = (String) this.getModel().getValue("operate");//业务操作类型
        BizOperateEnum opEnum = BizOperateEnum.valueOf(op);
        // Only the pay operation unlocks the base-currency fields. Other operations leave the
        // structured deposit fully locked.
        switch (opEnum) {
            case pay:
                getView().setEnable(Boolean.TRUE, new String[]{ "baseexrate", "baseplamt"});
                break;
        }
    }

    /**
     * 利率互换
     * 本金支付、利息支付：允许录入执行汇率、执行本位币汇率、本位币金额；
     * 允许录入平盘金额，利率互换类型为利率时仅已审核允许录入。
     */
    protected void  enableControl_RateSwap(){
        DynamicObject tradeBill = (DynamicObject) this.getModel().getValue("tradebill");
        String swapType = tradeBill.getString("rateswaptype");//利率互换类型
        String billStatus = getBillStatus();
        String op = (String) this.getModel().getValue("operate");//业务操作类型
        BizOperateEnum opEnum = BizOperateEnum.valueOf(op);
        switch (opEnum) {
            case capitalpay:
            case interestpay:{
                // Defaults to editable; only the rate swap type ties plamt to audited status.
                // execexrate and the base fields open for both payment operations whatever the
                // swap type.
                Boolean enable = true;
                if(SwapTypeEnum.rate.getValue().equals(swapType)){
                    enable = TcBillStatusEnum.AUDIT.getValue().equals(billStatus);
                }
                getView().setEnable(enable, new String[]{"plamt"});
                getView().setEnable(Boolean.TRUE, new String[]{"execexrate", "baseexrate", "baseplamt"});
                break;
            }
        }
    }
    private String getBillStatus(){
        Long id = (Long) this.getModel().getValue("id");
        // Checks whether receipt or payment bills already exist for this entity and id; the id
        // check avoids the lookup when the id is empty. The lookup runs on every call, and
        // enableControl calls this twice for the spot, forward and option products.
        if(EmptyUtil.isNoEmpty(id) &&  TmcBotpHelper.isExistTargetBills(getModel().getDataEntityType().getName(), id,
                new String[] { "cas_recbill", "cas_paybill" })){
            // Existing receipt or payment bills override the stored status, so the bill is treated
            // as settling.
            return TcBillStatusEnum.SETTLE_ING.getValue();
        }
        return (String)this.getModel().getValue("billstatus");
    }
}
