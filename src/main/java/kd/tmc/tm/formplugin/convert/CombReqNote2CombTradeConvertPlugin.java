/*
 * Fills the trade entry of each target combined-trade bill from its source combined request notes.
 * Each source row's note is loaded in full, and every entry collection named by CombReqNoteEnum is
 * walked. Each entry whose referenced trade is found in tm_trade adds a row holding the trade id,
 * the enum's bill type and the trade's bill number. Rows without a trade id are then removed.
 */
package kd.tmc.tm.formplugin.convert;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.CombReqNoteEnum;

/**
 * 
 *@Decription  合并申报回填交易字段
 */
public class CombReqNote2CombTradeConvertPlugin extends AbstractConvertPlugIn {
	
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
		//在这里修改目标单据值
		String descEntity = this.getTgtMainType().getName();
		ExtendedDataEntity tgtBillDataEntitys[] = e.getTargetExtDataEntitySet().FindByEntityKey(descEntity);
		
		for (ExtendedDataEntity dataEntity : tgtBillDataEntitys) {
			DynamicObject tarBill = dataEntity.getDataEntity();
			DynamicObjectCollection dynamicObjectCollection = tarBill.getDynamicObjectCollection("entryentity");
			// The platform supplies the source rows under "ConvertSource"; only their ids are used
			// here, and each note is reloaded from tm_combreqnote.
			List<DynamicObject> srcRows = (List<DynamicObject>) dataEntity.getValue("ConvertSource");
			for (DynamicObject srcRow : srcRows) {
				long id = srcRow.getLong("id");
				DynamicObject combreqnote = TmcDataServiceHelper.loadSingle(id, "tm_combreqnote");
				for (CombReqNoteEnum combReqNote : CombReqNoteEnum.values()) {
					DynamicObjectCollection entries = combreqnote.getDynamicObjectCollection(combReqNote.getEntryName());
					if (entries.size() > 0) {
						for (DynamicObject entry : entries) {
							QFilter qFilter = new QFilter("id", "=", entry.get(combReqNote.getBillIdName()));
							// Only billno is queried, to confirm the trade exists and to copy its
							// number; entries whose trade is not found add no row.
							DynamicObject trade = QueryServiceHelper.queryOne("tm_trade", "billno", new QFilter[] {qFilter});
							if (trade != null) {
								DynamicObject dynamicObject = dynamicObjectCollection.addNew();
								dynamicObject.set("tradebill", entry.get(combReqNote.getBillIdName()));
								dynamicObject.set("tradebillentity", combReqNote.getBillType());
								dynamicObject.set("tradebillno", trade.getString("billno"));
							}
						}
						
					}
				}
				
			}
			// Applies to every row in entryentity, including rows that were there before this
			// loop, and drops each one whose tradebill id is empty.
			dynamicObjectCollection.removeIf(row -> {
				return EmptyUtil.isEmpty(row.getLong("tradebill"));
			});
		}
	}
	
}
