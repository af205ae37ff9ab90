/*
 * Draws the near and far business chains of a forex swap on the business tab. Both are built from
 * tm_bizrecord rows of the current bill, split by the swapdir value. showTabBusiness runs on every
 * data bind, and again when "tabbusiness" is selected once the bill has passed audit. The drawing
 * uses helpers inherited from TradeBizRecordTabEdit. A new bill starts with farbizrestamt equal to
 * amount.
 */
package kd.tmc.tm.formplugin.trade;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 外汇掉期交易业务链
 */
public class ForexSwapBizRecordTabEdit extends TradeBizRecordTabEdit {
    /**
     * This replaces the inherited afterBindData without calling super, and draws both chains each
     * time data is bound.
     */
    @Override
    public void afterBindData(EventObject e) {
        showTabBusiness();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Only new bills are seeded, so the far-leg remaining amount of an existing bill is never
        // reset from amount here.
        if (OperationStatus.ADDNEW.getValue() == getView().getFormShowParameter().getStatus().getValue()) {
            getModel().setValue("farbizrestamt", getModel().getValue("amount"));
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        super.tabSelected(tabSelectEvent);
        if (tabSelectEvent.getTabKey().equals("tabbusiness")) {
            //按单据状态控制业务链页签显隐
            String billstatus = (String) getModel().getValue("billstatus");
            // The "tabbiz" tab is hidden while the status is empty, SAVE, SUBMIT or AUDIT; any
            // other status redraws the chains instead.
            if (EmptyUtil.isEmpty(billstatus)
                    || TcBillStatusEnum.SAVE.getValue().equals(billstatus)
                    || TcBillStatusEnum.SUBMIT.getValue().equals(billstatus)
                    || TcBillStatusEnum.AUDIT.getValue().equals(billstatus)) {
                getView().setVisible(false, "tabbiz");
            } else {
                this.showTabBusiness();
            }
        }
    }

    private void showTabBusiness() {
        Container control = (Container) getView().getControl("fp_nearbizbody");//掉期即期业务链
        // This bill-id filter is shared by the near and the far query.
        QFilter filter = new QFilter("tradebillid", "=", getModel().getDataEntity().getLong("id"));
        QFilter filter_near = new QFilter("swapdir", "=", "isnear");//掉期即期
        DynamicObject[] bizrecords = TmcDataServiceHelper.load("tm_bizrecord",
                "id,pid,lv,seqno,bizdate,enddate,restamt,exrate,currency,desc,srcbizbill,entryentity.bizop,entryentity.opdate,entryentity.amount,entryentity.bizbillid",
                new QFilter[]{filter, filter_near},
                "lv,seqno");

        List<DynamicObject> result;
        // With no near records, the near panel is left undrawn.
        if (EmptyUtil.isNoEmpty(bizrecords)) {
            orderByBizDate(bizrecords);
            //根据子节点的pid整理绘图数据
            result = getDataForDraw(bizrecords);
            //画图
            drawBizRecord(control, result, "nearbizrecord");
        }

        //外汇掉期远期业务链
        Container control_far = (Container) getView().getControl("fp_farbizbody");
        QFilter filter_far = new QFilter("swapdir", "=", "isfar");//掉期远期
        bizrecords = TmcDataServiceHelper.load("tm_bizrecord",
                "id,pid,lv,seqno,bizdate,enddate,restamt,exrate,currency,desc,srcbizbill,entryentity.bizop,entryentity.opdate,entryentity.amount,entryentity.bizbillid",
                new QFilter[]{filter, filter_far},
                "lv,seqno");
        if (EmptyUtil.isNoEmpty(bizrecords)) {
            // "tabbiz" is made visible only here, when far records exist; near records alone do
            // not change its visibility.
            getView().setVisible(true, "tabbiz");
            orderByBizDate(bizrecords);
            //根据子节点的pid整理绘图数据
            result = getDataForDraw(bizrecords);
            //画图
            drawBizRecord(control_far, result, "farbizrecord");
        }
    }
}
