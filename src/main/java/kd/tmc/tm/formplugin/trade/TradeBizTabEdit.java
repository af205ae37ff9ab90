/*
 * Fills the business-information grid of a trade bill and supplies column metadata for a custom
 * entry control. When the business tab is selected, it reloads the tm_bizrecord rows whose
 * tradebillid is this bill and writes one businessentry row for each operation entry of each
 * record. registerListener attaches the tab listener only if the tabap control exists, and the
 * grid is filled only through that listener. loadCustomControlMetas builds an entry in code with a
 * single text column and passes on its columns.
 */
package kd.tmc.tm.formplugin.trade;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/*
* @disc:   交易品种表单插件
* */
public class TradeBizTabEdit extends AbstractTmcBillEdit implements TabSelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //获取tab控件
        Tab tabap = this.getView().getControl("tabap");
        if (tabap != null) {
            // 注册控件事件
            tabap.addTabSelectListener(this);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        //业务信息
        if (e.getTabKey().equals("tabbusiness")) {
            Long id = (Long) this.getModel().getDataEntity().getPkValue();
            //查找业务流水
            QFilter filter = new QFilter("tradebillid", "=",id);
            // No sort order is requested, so grid rows follow the order in which the records come
            // back from the load.
            DynamicObject[] records = TmcDataServiceHelper.load("tm_bizrecord", "createtime,currency,restamt,entryentity.bizop,entryentity.amount", new QFilter[]{filter});
            // The entry is cleared and rebuilt on every selection of the tab, so selecting it
            // again does not duplicate rows. Each operation in a record's entry rows gets a row.
            getModel().deleteEntryData("businessentry");
            for (DynamicObject record : records) {
                for (DynamicObject operation : record.getDynamicObjectCollection("entryentity")) {
                    // restamt and currency come from the parent record, so they repeat on every
                    // operation row of that record. The date column takes the record's createtime.
                    int rowIndex = this.getModel().createNewEntryRow("businessentry");
                    //业务单据
                    getModel().setValue("op_biz", operation.get("bizop"), rowIndex);
                    //业务日期
                    getModel().setValue("opdate_biz", record.get("createtime"), rowIndex);
                    // 金额（原币）
                    getModel().setValue("amt_biz", operation.get("amount"), rowIndex);
                    // 剩余金额
                    getModel().setValue("restamt_biz", record.getBigDecimal("restamt"), rowIndex);
                    // 币种
                    getModel().setValue("currency_biz", record.get("currency"), rowIndex);
                }
            }
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // 动态生成一个分录字段

        // 动态分录ap
        EntryAp entryAp = createDynamicEntryAp();

        // Only the columns of the generated entry are passed on, under the control id entrystest.
        // The entry's own key entryap1 is not part of this map.
        Map<String, Object> mapEntry = new HashMap<>();
        mapEntry.put("id", "entrystest");
        mapEntry.put("columns", entryAp.createControl().get("columns"));

        e.getItems().add(mapEntry);
    }

    /**
     * Empty override that does not call super, so no inherited before-bind logic runs from here.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {

   }

    private EntryAp createDynamicEntryAp() {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryap1");

        // The appearance and the text field share the id and key entryfield1, which ties the
        // column to its field. fireUpdEvt makes edits in the column raise update events.
        EntryFieldAp fieldAp = new EntryFieldAp();
        fieldAp.setId("entryfield1");
        fieldAp.setKey("entryfield1");
        fieldAp.setName(new LocaleString(ResManager.loadKDString("自动文本2", "TradeBizTabEdit_0", "tmc-tm-formplugin", new Object[0])));
        fieldAp.setFireUpdEvt(true);

        TextField field = new TextField();
        field.setId("entryfield1");
        field.setKey("entryfield1");

        fieldAp.setField(field);
        entryAp.getItems().add(fieldAp);

        return entryAp;
    }
}
