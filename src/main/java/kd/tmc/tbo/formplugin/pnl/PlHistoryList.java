/*
 * Routes the P&L history list to detail forms and provision bills. When a bill is opened, its
 * trade type is looked up and the form id is switched to a product-specific detail form captioned
 * as floating P&L details. Clicking the provision bill number opens the linked provision bill in a
 * new main tab instead of using the default hyperlink handling.
 */
package kd.tmc.tbo.formplugin.pnl;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;

/**
 * @description 损益数据跟踪-历史信息列表插件
 */
public class PlHistoryList extends AbstractListPlugin {

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {

        Object billId = e.getParameter().getPkId();
        // Only runs when the parameter carries a primary key. tradetype is read as a string and
        // compared with the enum ids. An unmatched type keeps the default form id but still gets
        // the caption.
        if (billId != null) {
            // the trade type of the bill being opened
            DynamicObject bill = QueryServiceHelper.queryOne("tbo_plinfo_history", "tradetype", new QFilter("id", "=", billId).toArray());
            String tradeType = bill.getString("tradetype");
            if (ProductTypeEnum.FOREXSPOT.getId().equals(tradeType) ||
                    ProductTypeEnum.FOREXFORWARD.getId().equals(tradeType) ||
                    ProductTypeEnum.FOREXSWAPS.getId().equals(tradeType)) {
                e.getParameter().setFormId("tbo_plinfo_h_forexfwd_l");
            } else if (ProductTypeEnum.FOREXOPTION.getId().equals(tradeType)) {
                e.getParameter().setFormId("tbo_pl_h_forexoption_l");
            } else if (ProductTypeEnum.FORWRATEAGREE.getId().equals(tradeType)) {
                e.getParameter().setFormId("tbo_pl_h_forwrateag_l");
            } else if (ProductTypeEnum.SWAP.getId().equals(tradeType)) {
                e.getParameter().setFormId("tbo_plinfo_h_swap_l");
            }
            e.getParameter().setCaption(ResManager.loadKDString("浮动损益详情", "PlHistoryList_0", "tmc-tm-formplugin", new Object[0]));
        }
        super.beforeShowBill(e);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        if ("plprovisioninfo_billno".equals(args.getFieldName())) {
            // The default hyperlink action is cancelled. The clicked row's primary key is used to
            // read plprovisioninfo, and that value becomes the primary key of the tbo_pl_provision
            // bill that is shown.
            args.setCancel(true);
            ListSelectedRow currentRow = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow();
            Object primaryKeyValue = currentRow.getPrimaryKeyValue();
            DynamicObject currentPlRow = QueryServiceHelper.queryOne("tbo_plinfo_history", "plprovisioninfo", new QFilter("id", "=", primaryKeyValue).toArray());
            BillShowParameter param = new BillShowParameter();
            param.setFormId("tbo_pl_provision");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setPkId(currentPlRow.get("plprovisioninfo"));
            this.getView().showForm(param);
        }
    }
}
