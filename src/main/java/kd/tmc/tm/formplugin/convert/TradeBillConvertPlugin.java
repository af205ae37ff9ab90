/*
 * When the conversion options carry a billtype variable, sets the bill type and operation from
 * those options on each converted target bill. It then reloads the first source bill with a field
 * list and passes both bills to two hooks. Subclasses extend it by adding source fields through
 * getSrcSelector and by filling the target in loadCashFlow and bindTargetOtherData, which run in
 * that order and do nothing here.
 */
package kd.tmc.tm.formplugin.convert;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

import org.apache.commons.lang.StringUtils;

public class TradeBillConvertPlugin extends AbstractConvertPlugIn {
		
		/**
		 * 默认加载的来源单字段，如需额外字段，可复写getSrcSelector方法追加。
		 */
		private List<String> getSelector(){
				// The defaults come first, and extra fields from getSrcSelector are appended in
				// order, skipping any already present, so no field name is repeated in the load
				// query.
				List<String> selector = new ArrayList<>();
				selector.add("id");
				selector.add("tradedirect");
				selector.add("amount");
				selector.add("sellamount"); 
				selector.add("deliveryway");
				for(String item :getSrcSelector()) {
					if(!selector.contains(item)) {
						selector.add(item);	
					}
				}
				return selector;
		}
		
		/**
		 * Hook for extra source field names; this one returns an empty list, so only the five
		 * defaults are loaded.
		 */
		protected List<String> getSrcSelector(){
			return new ArrayList<>();
		}
	
		/**
		 * Without a billtype option variable, the target bills are left as mapped.
		 */
		@Override
		public void afterFieldMapping(AfterFieldMappingEventArgs e) {
				//是否动态绑定交易/确认单类型
				if(this.getOption().getVariables().containsKey("billtype")) {
						// 目标单实体Key
						String descEntity = this.getTgtMainType().getName();
						// Long.valueOf throws NumberFormatException if the value is not numeric.
						Long billType = Long.valueOf(this.getOption().getVariableValue("billtype"));
						// Both option values are read once and then written to every target bill
						// in the set.
						String operate = this.getOption().getVariableValue("operate");
						// 目标单实体行数据集合
						ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(descEntity);
						for (ExtendedDataEntity dataEntity : billDataEntitys) {
								// 目标单数据包
								DynamicObject bill = dataEntity.getDataEntity();
								// 动态绑定交易/确认单类型
								bill.set("billtype_id", billType);
								//动态绑定业务操作
								bill.set("operate", operate);
								List<DynamicObject> srcRows = (List<DynamicObject>) dataEntity.getValue("ConvertSource");
								// The source id is read from the first source row through the
								// mapped id field property, then used to reload that bill with the
								// selector fields joined by commas.
								Object srcId = ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcRows.get(0));
								DynamicObject srcBill = TmcDataServiceHelper.loadSingle(srcId, this.getSrcMainType().getName(),StringUtils.join(getSelector(),","));
								loadCashFlow(bill,srcBill);
								bindTargetOtherData(bill,srcBill);
						}
				}
		}
		
		/**
		 * Empty hook, called before bindTargetOtherData for each target bill.
		 */
		protected void loadCashFlow(DynamicObject tagbill,DynamicObject srcBill){
			
		}
		
		protected void bindTargetOtherData(DynamicObject tagbill,DynamicObject srcBill){
			
		}
	
	}
