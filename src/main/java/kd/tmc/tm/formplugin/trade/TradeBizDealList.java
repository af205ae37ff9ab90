/*
 * List plugin for trade business deals that routes bill opening, gates business operations and
 * refreshes the list. When a trade bill opens, surviving or finished bills are shown in view mode,
 * and the form id can be swapped for a list-style form taken from the trade-set configuration.
 * Before a business operation, the selected row is checked through the bill-audit service and
 * billType and operate variables are put on the option. The list control billlistap is refreshed
 * after settle or unsettle and when an opened bill closes. A confirmation callback re-invokes a
 * cached operation with a cached bill type.
 */
package kd.tmc.tm.formplugin.trade;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.tm.business.service.bizbill.BizBillAuditServiceFactory;
import kd.tmc.tm.business.service.bizbill.IBizBillAuditService;
import kd.tmc.tm.common.enums.BizOperateEnum;

public class TradeBizDealList extends AbstractTmcListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (StringUtils.equals("settle", args.getOperateKey())
                || StringUtils.equals("unsettle", args.getOperateKey())) {
            ((BillList) this.getControl("billlistap")).refresh();
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // Only trade bills that are not being added are adjusted; their stored status and protect
        // type are read by primary key.
        if (e.getParameter().getFormId().equals("tm_trade")) {
            if (!OperationStatus.ADDNEW.equals(e.getParameter().getStatus())) {
                Object pkId = e.getParameter().getPkId();
                DynamicObject tradeBill = QueryServiceHelper.queryOne("tm_trade", "billstatus, protecttype",
                        new QFilter[]{new QFilter("id", "=", pkId)});
                String billStaus = tradeBill.getString("billstatus");
                // Surviving or finished trades open read-only in view status.
                if (billStaus.equals(TcBillStatusEnum.SURVIVAL.getValue()) || billStaus.equals(TcBillStatusEnum.FINISH.getValue())) {
                    e.getParameter().setStatus(OperationStatus.VIEW);
                }
                QFilter filter = new QFilter("tradetype.id", "=", tradeBill.getLong("protecttype"));
                Map<Object, DynamicObject> setColl = TmcDataServiceHelper.loadFromCache("tbd_tradeset", filter.toArray());
                // Trade-set rows for the bill's protect type are scanned. Each row whose bill
                // number ends in "_l" overwrites the form id, so with several matches the last one
                // iterated decides.
                setColl.forEach((key, tradeSet) -> {
                    if (EmptyUtil.isNoEmpty(tradeSet) && tradeSet.getDynamicObject("bill").getString("number").endsWith("_l")) {
                        e.getParameter().setFormId(tradeSet.getDynamicObject("bill").getString("number"));
                    }
                });
            }
        }

    }

    /**
     * Refreshes the list whenever a bill form opened from it is closed.
     */
    public void billClosedCallBack(BillClosedCallBackEvent e) {
        ((BillList) this.getControl("billlistap")).refresh();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operate = op.getOperateKey();

        if (EmptyUtil.isEmpty(BizOperateEnum.getName(operate))) {
            return;
        }
        // When billType is already present, for example on the option built in confirmCallBack,
        // the lookup and checks are skipped.
        if (!op.getOption().containsVariable("billType")) {
            BillList billList = (BillList) this.getControl("billlistap");
            String entity = billList.getEntityId();
            IBizBillAuditService service = BizBillAuditServiceFactory.createTradeFactory(entity);
            String billType = service.getBizBillTypeId(operate);
            if (EmptyUtil.isNoEmpty(billType)) {
                Long id = this.getSelectedId();
                // Without a selected row the operation is cancelled, but billType is still put on
                // the option.
                if (EmptyUtil.isEmpty(id)) {
                    args.setCancel(true);
                } else {
                    if (!verify(id, service, operate)) {
                        args.setCancel(true);
                        return;
                    }
                    // The configuration check runs only after the service verification passes.
                    if (isCfgVerify(id, entity, operate, billType)) {
                        args.setCancel(true);
                    }
                }
                op.getOption().setVariableValue("billType", billType);
            }
        }
        // Every operation known to BizOperateEnum gets its key stored as the operate variable,
        // including cancelled ones.
        op.getOption().setVariableValue("operate", operate);
    }

    /**
     * Passes on an empty or null result or a result without a tip. A non-empty tip is shown and
     * blocks the operation.
     */
    protected boolean verify(Long id, IBizBillAuditService service, String operate) {
        Map<String, Object> result = service.verifyBeforeDo(id, operate);
        if (EmptyUtil.isEmpty(result)) {
            return true;
        }
        String tip = (String) result.get("tip");
        if (EmptyUtil.isNoEmpty(tip)) {
            this.getView().showTipNotification(tip);
            return false;
        }
        return true;

    }

    /**
     * Always false here, so no operation is cancelled by it; subclasses may override it to stop an
     * operation after verification.
     */
    protected boolean isCfgVerify(Long id, String entity, String operate, String billType) {
        return false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("cfgVerify".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                OperateOption op = OperateOption.create();
                // The rerun carries billType from the page cache, so beforeDoOperation skips the
                // service lookup and verification for it.
                op.setVariableValue("billType", this.getPageCache().get("billType"));
                this.getView().invokeOperation(this.getPageCache().get("operate"), op);
            }
        }
    }

    //传参含isOptionCombTrade或isCombTrade时禁用双击
    protected boolean disableDoubleClick() {
        // Returns true as soon as either combination-trade key is present in the custom
        // parameters, whatever its value.
        FormShowParameter param = this.getView().getFormShowParameter();
        if (param.getCustomParams().containsKey("isOptionCombTrade")
                || param.getCustomParams().containsKey("isCombTrade")) {
            return true;
        }
        return false;
    }
}
