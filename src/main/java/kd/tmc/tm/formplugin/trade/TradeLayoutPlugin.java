/*
 * Limits a trade bill list to the trade type configured for its bill form and controls how bills
 * open from that list. setFilter looks the type up in tbd_tradeset, caches it in the page cache
 * and filters by it. beforeShowBill then reads the cached value to pass it to the opened form, and
 * cancels the open when it is missing. afterBindData switches the toolbar between selection (F7)
 * mode and normal list mode.
 */
package kd.tmc.tm.formplugin.trade;

import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

public class TradeLayoutPlugin extends AbstractTmcListPlugin {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter param = this.getView().getFormShowParameter();
        boolean isF7 = false;

        // isF7 comes from the caller's custom parameters. When it is absent the list is in normal
        // mode, showing the editing buttons and hiding bar_ok.
        if (param.getCustomParams().containsKey("isF7")) {
            isF7 = (Boolean) (param.getCustomParam("isF7"));
        }
        getView().setVisible(isF7, new String[]{"bar_ok"});
        getView().setVisible(!isF7, new String[]{"tblnew", "tbldel", "tblsubmit", "tblcheck", "tblprint", "baritemap", "tblclose"});
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        QFilter filter = new QFilter("bill", "=", getBillFormId());
        DynamicObject tradeset = QueryServiceHelper.queryOne("tbd_tradeset", "tradetype", filter.toArray());
        if (EmptyUtil.isNoEmpty(tradeset)) {
            getPageCache().put("protecttype", tradeset.getString("tradetype"));
            QFilter fi = new QFilter("protecttype.id", "=", tradeset.get("tradetype"));
            e.getCustomQFilters().add(fi);
        } else {

            // No trade type is configured for this form. The constant condition 1 = 2 matches no
            // row, so the list is empty and nothing is cached.
            QFilter fi = new QFilter("1", "=", 2);
            e.getCustomQFilters().add(fi);
        }

    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // A missing or empty cached trade type cancels the open, but the remaining steps still run
        // on the cancelled event.
        if (null == getPageCache().get("protecttype") || EmptyUtil.isEmpty(getPageCache().get("protecttype"))) {
            e.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("交易类型未设置。", "TradeLayoutPlugin_0", "tmc-tm-formplugin", new Object[0]));
        }
        e.getParameter().setCustomParam("protecttype", getPageCache().get("protecttype"));
        //判断单据状态
        Object billId = e.getParameter().getPkId();
        if (billId != null) {
            DynamicObject info = QueryServiceHelper.queryOne(this.getBillEntityId(), "billstatus", new QFilter("id", "=", billId).toArray());
            // A bill that is not found reads as an empty status, which matches neither check
            // below.
            String billStaus = info == null ? "" : info.getString("billstatus");
            // Only when an existing bill is opened, and its status is survival or finish, is it
            // shown in audit state.
            if (!OperationStatus.ADDNEW.equals(e.getParameter().getStatus())) {
                if (billStaus.equals(TcBillStatusEnum.SURVIVAL.getValue()) || billStaus.equals(TcBillStatusEnum.FINISH.getValue())) {
                    e.getParameter().setBillStatus(BillOperationStatus.AUDIT);
                }
            }
        }
        super.beforeShowBill(e);
    }
    /**
     * Entity of the bill list control billlistap, used to read the status of the bill being
     * opened.
     */
    protected String getBillEntityId() {
        BillList billList = this.getControl("billlistap");
        return billList.getEntityId();
    }
}
