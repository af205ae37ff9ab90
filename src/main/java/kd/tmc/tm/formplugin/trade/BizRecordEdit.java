/*
 * Prepares a business record form for the trade bill it points to. After binding, it loads the
 * bill's protecttype and maps that type's number through ProductTypeEnum to an entity name. It
 * shows the end date only when one is set and sorts the entry rows by opdate when they are out of
 * order. It then relabels the date, rate and amount captions to suit forex forwards and swaps,
 * forex options, forward rate agreements or structured deposits.
 */
package kd.tmc.tm.formplugin.trade;

import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 业务记录编辑插件
 */
public class BizRecordEdit extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Long tradebillid=(Long)this.getModel().getValue("tradebillid");
        // Loads only the protecttype field of the tm_trade_f77 record whose id is tradebillid; the
        // entity name below comes from that type's number.
        DynamicObject baseInfo=TmcDataServiceHelper.loadSingle(tradebillid, "tm_trade_f77", "protecttype");
        DynamicObject prodType=baseInfo.getDynamicObject("protecttype");
        String entity=ProductTypeEnum.getEnumByValue(prodType.getString("number")).getEntity();
        // Both the caption and the field are hidden when enddate is empty.
        this.getView().setVisible(EmptyUtil.isNoEmpty(this.getModel().getValue("enddate")), "label_enddate","enddate");
        // Sorting works on the model's row collection, so updateView is needed for the grid to
        // show the new order. Rows that are already ordered skip both steps.
        if(!this.isOrderedByOpDate_entryEntity()) {
            this.getModel().getEntryEntity("entryentity").sort(Comparator.comparing(row->row.getDate("opdate")));
            this.getView().updateView("entryentity");
        }
        
        if ("tm_forex_forward".equals(entity) || "tm_forex_swaps".equals(entity)) {
            String title=ResManager.loadKDString("调整交割日：", "BizRecordEdit_0","tmc-tm-formplugin", new Object[] {});
            Label label = this.getView().getControl("label_date");
            label.setText(title);
        } 
        
        // Options also rename the rate caption, and forward rate agreements and structured
        // deposits below rename the amount caption too. Other entities keep the form's default
        // captions.
        if ("tm_forex_options".equals(entity)) {
            String title=ResManager.loadKDString("调整交割日：", "BizRecordEdit_0","tmc-tm-formplugin", new Object[] {});
            Label label = this.getView().getControl("label_date");
            label.setText(title);
            String titleExRate=ResManager.loadKDString("执行汇率：", "BizRecordEdit_1","tmc-tm-formplugin", new Object[] {});
            Label labelExRate = this.getView().getControl("label_exrate");
            labelExRate.setText(titleExRate);
        } 
        if("tm_forwrateagree".equals(entity)) {
            String title=ResManager.loadKDString("调整结算日：", "BizRecordEdit_4","tmc-tm-formplugin", new Object[] {});
            Label label = this.getView().getControl("label_date");
            label.setText(title);
            String titleExRate=ResManager.loadKDString("利率(%)：", "BizRecordEdit_2","tmc-tm-formplugin", new Object[] {});
            Label labelExRate = this.getView().getControl("label_exrate");
            labelExRate.setText(titleExRate);
            String titleAmt=ResManager.loadKDString("交易金额：", "BizRecordEdit_3","tmc-tm-formplugin", new Object[] {});
            Label labelAmt = this.getView().getControl("label_amt");
            labelAmt.setText(titleAmt);
        } 
        if("tm_structdeposit".equals(entity)) {
            String title=ResManager.loadKDString("到期日：", "BizRecordEdit_5","tmc-tm-formplugin", new Object[] {});
            Label label = this.getView().getControl("label_date");
            label.setText(title);
            String titleExRate=ResManager.loadKDString("利率(%)：", "BizRecordEdit_2","tmc-tm-formplugin", new Object[] {});
            Label labelExRate = this.getView().getControl("label_exrate");
            labelExRate.setText(titleExRate);
            String titleAmt=ResManager.loadKDString("本金：", "BizRecordEdit_6","tmc-tm-formplugin", new Object[] {});
            Label labelAmt = this.getView().getControl("label_amt");
            labelAmt.setText(titleAmt);
        }
        

    }

    /**
     * Compares each row's opdate with the next row's and fails at the first pair out of order.
     * With dates 3, 1, 2 the first pair already fails. Equal dates count as ordered, and so does a
     * grid of zero or one row.
     */
    private boolean isOrderedByOpDate_entryEntity() {
        for(int i=0,j=1;i<this.getModel().getEntryEntity("entryentity").size()&&j<this.getModel().getEntryEntity("entryentity").size();i++,j++) {
            if(((Date)this.getModel().getValue("opdate",i)).compareTo((Date)this.getModel().getValue("opdate",j))>0) {
                return false;
            }
        }
        return true;
    }
}
