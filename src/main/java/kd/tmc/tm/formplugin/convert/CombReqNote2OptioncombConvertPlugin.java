/*
 * For each target option-combination bill, takes the request note of the first source row only and
 * loads it. Each entry in its options collection adds a row to "entrys", holding the loaded trade
 * object and its bill number. No other entry collection of the note is read.
 */
package kd.tmc.tm.formplugin.convert;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.tm.common.enums.CombReqNoteEnum;

/**
 * 期权组合申请转交易时给主单据字段赋值
 */
public class CombReqNote2OptioncombConvertPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        //在这里修改目标单据值
        String descEntity = this.getTgtMainType().getName();
        ExtendedDataEntity tgtBillDataEntitys[] = e.getTargetExtDataEntitySet().FindByEntityKey(descEntity);
        for (ExtendedDataEntity dataEntity : tgtBillDataEntitys) {
            DynamicObject tarBill = dataEntity.getDataEntity();
            DynamicObjectCollection dynamicObjectCollection = tarBill.getDynamicObjectCollection("entrys");
            List<DynamicObject> srcRows = (List<DynamicObject>) dataEntity.getValue("ConvertSource");
            // Later source rows are ignored, so a target built from several notes gets entries
            // from the first one only.
            long id = srcRows.get(0).getLong("id");
            DynamicObject combreqnote = TmcDataServiceHelper.loadSingle(id, "tm_combreqnote");
            DynamicObjectCollection entries = combreqnote.getDynamicObjectCollection(CombReqNoteEnum.OPTIONS.getEntryName());
            for(DynamicObject entry:entries){
                DynamicObject dynamicObject = dynamicObjectCollection.addNew();
                // Loads the full trade from tm_trade and stores the object itself in tradeno,
                // while tradenum holds its bill number as text.
                DynamicObject trade = TmcDataServiceHelper.loadSingle(entry.get(CombReqNoteEnum.OPTIONS.getBillIdName()),"tm_trade");
                dynamicObject.set("tradeno",trade);
                dynamicObject.set("tradenum",trade.getString("billno"));
            }

        }
    }
}
