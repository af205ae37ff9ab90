/*
 * Enables or locks trade fields after binding, depending on whether the bill has a source bill id.
 * Without one, tradedirect and composeaudit are enabled, plus tradetype on the forex option
 * entity. With one, tradedirect is locked, and on forex options tradetype is locked and the
 * expiry-adjustment date is bounded. composeaudit is locked only when source contains combreqnote.
 */
package kd.tmc.tm.formplugin.forex;

import java.util.Date;
import java.util.EventObject;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.DateEdit;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public class Reqnote2ForexEdit extends AbstractTmcBillEdit implements ClickListener {

    @Override
    public void afterBindData(EventObject e) {
        String name = this.getModel().getDataEntityType().getName();
        Long originId = (Long) this.getModel().getValue("sourcebillid");
        // No source bill means the bill was not generated from a combination, so the fields stay
        // editable and nothing else is done.
        if(EmptyUtil.isEmpty(originId)){//当前交易指令来源为空，即无上游，说明是非组合产生
            getView().setEnable(Boolean.valueOf(true), new String[] { "tradedirect","composeaudit"});
            if (ProductTypeEnum.FOREXOPTION.getEntity().equals(name)){
                getView().setEnable(Boolean.valueOf(true), new String[] { "tradetype"});
            }
            return;
        }
        getView().setEnable(Boolean.valueOf(false), new String[] { "tradedirect"});
        if (ProductTypeEnum.FOREXOPTION.getEntity().equals(name)){
            getView().setEnable(Boolean.valueOf(false), new String[] { "tradetype"});
            //计算调整行权日期范围条件
            setAdjexpireDateRange();
        }
        //组合调过来的 组合复核不能改
        String sourse = (String) getModel().getValue("source");
        if(sourse.contains("combreqnote")){
            getView().setEnable(Boolean.valueOf(false), new String[] { "composeaudit"});
        }
    }

    /**
     * Bounds adjexpiredate between the trade date and the adjusted settlement date, and also keeps
     * settledate from going before the trade date. Each bound is set only when its date is
     * present.
     */
    private void setAdjexpireDateRange() {
        Date bizdate = (Date) getModel().getValue("bizdate");
        DateEdit dateEdit = (DateEdit) getControl("adjexpiredate");
        if(bizdate != null){
            dateEdit.setMinDate(bizdate);
            DateEdit dateEdit2 = (DateEdit) getControl("settledate");
            dateEdit2.setMinDate(bizdate);
        }
        Date adjustSettleDate = (Date) getModel().getValue("adjustsettledate");
        if(adjustSettleDate != null){
            dateEdit.setMaxDate(adjustSettleDate);
        }
    }

}
