/*
 * Fills the read-only fields of the business tab on a rate swap form each time that tab is
 * selected or the form is refreshed. Header fields of the trade are copied into their "_v" twins.
 * The linked tm_bizrecord supplies the business date and one grid row per recorded operation. The
 * model's changed flag is saved before the fill and put back after it, so that viewing the tab
 * alone doesn't leave the trade marked as edited.
 */
package kd.tmc.tm.formplugin.trade;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.BizOperateEnum;

/**
 * 利率互换 - 关联业务子单据 编辑页 插件
 */
public class RateSwapBizDrawEdit extends AbstractFormPlugin implements TabSelectListener {

    @Override
    public void registerListener(EventObject e) {
        // The tab listener is attached only when the form has a tabap control.
        super.registerListener(e);
        Tab tabap = this.getView().getControl("tabap");
        if(tabap!=null){
            tabap.addTabSelectListener(this);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // The fill is repeated on every selection of tabbusiness, so the tab shows the trade's
        // current values and not those from when the form opened.
        if (tabSelectEvent.getTabKey().equals("tabbusiness")) {
            drawBusiness();
        }
    }

    /**
     * 对业务信息进行填充
     */
    private void drawBusiness() {
        // Every setValue below marks the model as changed, so the flag is captured first and put
        // back at the end.
        boolean isChanged = this.getModel().getDataChanged();
        this.getModel().setValue("contractno_v", this.getModel().getValue("contractnumber"));
        this.getModel().setValue("bizdate_v", this.getModel().getValue("bizdate"));
        this.getModel().setValue("org_v", this.getModel().getValue("org"));
        this.getModel().setValue("counterparty_v", this.getModel().getValue("counterparty"));
        this.getModel().setValue("protecttype_v", this.getModel().getValue("protecttype"));
        this.getModel().setValue("billno_v", this.getModel().getValue("billno"));
        this.getModel().setValue("contract_v", this.getModel().getValue("contractname"));
        // The business record is found by its tradebillid, which is compared with this trade's own
        // id.
        Long tradebillId = this.getModel().getDataEntity().getLong("id");
        QFilter filter = new QFilter("tradebillid", "=", tradebillId);
        DynamicObject bizRecord = TmcDataServiceHelper.loadSingle("tm_bizrecord", "bizdate,entryentity.bizop,entryentity.opdate,entryentity.amount,entryentity.recamount", new QFilter[]{filter});

        if (EmptyUtil.isEmpty(bizRecord)) {
            // 当没有此业务单时不显示业务页面里的内容
            this.getView().setVisible(false, new String[]{"fp_bizbody"});
        } else {
            String billStatus = (String) this.getModel().getValue("billstatus");
            this.getModel().setValue("dateview1", bizRecord.getDate("bizdate"));
            // A finished trade shows zero amount and receive amount. Any other status shows the
            // trade's current amount fields.
            if (TcBillStatusEnum.FINISH.getValue().equals(billStatus)) {
                this.getModel().setValue("amtview2", BigDecimal.ZERO);
                this.getModel().setValue("recamtview3", BigDecimal.ZERO);
            } else {
                this.getModel().setValue("amtview2", this.getModel().getValue("amount"));
                this.getModel().setValue("recamtview3", this.getModel().getValue("recamount"));
            }

            // Old rows are cleared first, so that selecting the tab several times doesn't add
            // duplicate rows.
            this.getModel().deleteEntryData("businessentry_view");
            DynamicObjectCollection entrys = bizRecord.getDynamicObjectCollection("entryentity");
            int rowSize = entrys.size();
            if (rowSize > 0) {
                // Rows are created in one batch and then filled by index, so row i matches record
                // entry i.
                this.getModel().batchCreateNewEntryRow("businessentry_view", rowSize);
            }
            for (int i = 0; i < rowSize; i++) {
                // bizop holds a BizOperateEnum constant name. valueOf throws
                // IllegalArgumentException for a name the enum doesn't define.
                this.getModel().setValue("op_bizview", BizOperateEnum.valueOf(entrys.get(i).getString("bizop")).getName(), i);
                this.getModel().setValue("opdate_bizview", entrys.get(i).get("opdate"), i);
                this.getModel().setValue("amt_bizview", entrys.get(i).get("amount"), i);
                this.getModel().setValue("recamt_bizview", entrys.get(i).get("recamount"), i);
            }
        }
        // The flag is only reset when it was clean before. Unsaved user edits made before the fill
        // stay flagged.
        if (!isChanged) {
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        // A refresh reloads the model, so the tab content is drawn again to match the reloaded
        // data.
        if("refresh".equals(formOperate.getOperateKey())){
            drawBusiness();
        }
    }
}
