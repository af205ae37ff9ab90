/*
 * Builds one unsaved P&L provision bill from a batch of P&L bills and stamps each source bill with
 * a link back to it. The header's org and currencies come from the first bill. Each bill becomes
 * one entry row whose local-currency amount is chosen by trade type and by how the bill's
 * currencies relate to the local currency. The distinct trade types are then loaded into a
 * multi-value field, the written-back amounts are totalled and must be non-zero, and a bill number
 * is taken from the code rule. The steps run in this order because the total reads amounts that
 * the row loop writes back, and the number is requested only once the bill is fully populated.
 */
package kd.tmc.tbo.formplugin.pnl.common;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.PlCalcMethodEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tbo.common.enums.PlProvisionTypeEnum;
import kd.tmc.tbo.common.enums.WriteOffStatusEnum;
import kd.tmc.tbo.formplugin.common.helper.AmountHelper;
import kd.tmc.tbo.formplugin.common.helper.Validator;
import kd.tmc.tm.common.enums.DeliveryWayEnum;

public class PlProvisionHelper {

	/**
	 * 根据损益单生成计提单，按协议类型区分记账本位币金额的取值
	 */
	public static DynamicObject buildPlProvisionBill(Date provisionDate, DynamicObject[] plBills) {
		// 校验损益单必填字段

        Validator.validate(plBills, "billno", "localcurrency", "plcurrency", "tradetype");

		// 创建计提单
		DynamicObject plProvisionBill = BusinessDataServiceHelper.newDynamicObject("tbo_pl_provision");
		// The id is generated before any rows exist so that the loop can write it into each source
		// bill's plprovisioninfo, even though the provision bill has not been saved yet.
		long id = DB.genLongId("t_tbo_pl_provision");
		plProvisionBill.set("id", id);
		plProvisionBill.set("type", PlProvisionTypeEnum.PROVISION.getValue());
		plProvisionBill.set("writeoffstatus", WriteOffStatusEnum.UNWRITEOFF.getValue());
		plProvisionBill.set("provisiondate", provisionDate);
		plProvisionBill.set("billstatus", BillStatusEnum.SAVE.getValue());
		plProvisionBill.set("createtime", new Date());
		plProvisionBill.set("creator", RequestContext.get().getCurrUserId());
		// Header org and currencies are taken from the first bill only; an empty array fails here
		// with an index exception.
		plProvisionBill.set("org", plBills[0].get("org"));
		plProvisionBill.set("plcurrency", plBills[0].get("plcurrency"));
		plProvisionBill.set("localcurrency", plBills[0].get("localcurrency"));
		plProvisionBill.set("plprovisioncurrency", plBills[0].get("plcurrency"));
		DynamicObjectCollection entryEntity = plProvisionBill.getDynamicObjectCollection("entryentity");

		for(DynamicObject plBill : plBills) {
			DynamicObject entryRow = entryEntity.addNew();
			entryRow.set("plinfo", plBill.getPkValue());
			entryRow.set("tradebill", plBill.get("tradebill"));
			entryRow.set("tradetype", plBill.get("tradetype"));
			entryRow.set("plcurrencyfloatplamt", plBill.get("floatplamt"));

			DynamicObject localCurrency = plBill.getDynamicObject("localcurrency");
			DynamicObject plCurrency = plBill.getDynamicObject("plcurrency");
			long localCurrencyId = localCurrency.getLong("id");
			long plCurrencyId = plCurrency.getLong("id");

			// Only the five trade types tested below set localcurrencyfloatplamt; a bill of any
			// other type gets a row with that amount left unset.
			if (ProductTypeEnum.FORWRATEAGREE.getId().equals(plBill.getDynamicObject("tradetype").getString("id")) 
					|| ProductTypeEnum.SWAP.getId().equals(plBill.getDynamicObject("tradetype").getString("id"))) {
				// 远期利率/利率掉期
				// 计提币种 <> 记账本位币
				if (plCurrencyId != localCurrencyId) {
					// For example, a USD P&L currency booked in a CNY local currency takes the
					// converted floatpllocalamt; if both are CNY, the raw floatplamt is already
					// local.
					entryRow.set("localcurrencyfloatplamt", plBill.get("floatpllocalamt"));
				} else {
					entryRow.set("localcurrencyfloatplamt", plBill.get("floatplamt"));
				}
			} else if (ProductTypeEnum.FOREXFORWARD.getId().equals(plBill.getDynamicObject("tradetype").getString("id")) 
					|| ProductTypeEnum.FOREXSWAPS.getId().equals(plBill.getDynamicObject("tradetype").getString("id")) 
					|| ProductTypeEnum.FOREXOPTION.getId().equals(plBill.getDynamicObject("tradetype").getString("id"))) {
				// 远期汇率/外汇掉期/期权
				Validator.validate(plBill, "billno", "buycurrency", "sellcurrency");
				DynamicObject buyCurrency = plBill.getDynamicObject("buycurrency");
				DynamicObject sellCurrency = plBill.getDynamicObject("sellcurrency");
				long buyCurrencyId = buyCurrency.getLong("id");
				long sellCurrencyId = sellCurrency.getLong("id");

				// This flag turns false only for a forex option whose calculation method is
				// current-value netting, which blocks the voucher_pl branch below.
				boolean b=true;
				if (ProductTypeEnum.FOREXOPTION.getId().equals(plBill.getDynamicObject("tradetype").getString("id"))) {
					Validator.validate(plBill, "billno", "plcalcmethod");
					// 计算方式为当日价值净额不取折算
					if (PlCalcMethodEnum.CURRENT_VALUE_NETTING.getValue().equals(plBill.get("plcalcmethod"))) {
						b=false;
					}
				}
				// 交易单交割方式为可交割、且买卖币种均非记账本位币时取记账损益，其他的按计提币种取值
				DynamicObject tradeBill = plBill.getDynamicObject("tradebill");
				String deliveryWay = tradeBill.getString("deliveryway");
				// For example, a deliverable EUR/USD deal with CNY local currency takes
				// voucher_pl. If either side is CNY, or the deal is not deliverable, the choice
				// falls back to the currency comparison.
				if (b && buyCurrencyId!=localCurrencyId && sellCurrencyId!=localCurrencyId && DeliveryWayEnum.deliverable.getValue().equals(deliveryWay)) {
					entryRow.set("localcurrencyfloatplamt", plBill.get("voucher_pl"));
				} else if (plCurrencyId != localCurrencyId) {
					entryRow.set("localcurrencyfloatplamt", plBill.get("floatpllocalamt"));
				} else {
					entryRow.set("localcurrencyfloatplamt", plBill.get("floatplamt"));
				}
			}

			// 设置精度
			AmountHelper.setScale(plProvisionBill, "plcurrency", entryRow, "plcurrencyfloatplamt");
			AmountHelper.setScale(plProvisionBill, "localcurrency", entryRow, "localcurrencyfloatplamt");

			// 回填损益单
			plBill.set("plprovisioncurrency", plBill.get("plcurrency"));
			// The row amount is copied back after scaling, so the total computed below sums the
			// scaled P&L-currency amounts.
			plBill.set("plprovisionamt", entryRow.get("plcurrencyfloatplamt"));
			plBill.set("provision", "1");
			plBill.set("plprovisioninfo", id);
		}

		// Null trade types are skipped and duplicates are removed, so each type is loaded and
		// added once.
		Object[] tradeTypeIds = Arrays.stream(plBills).filter(o->o.getDynamicObject("tradetype") != null).map(o->o.getDynamicObject("tradetype").getPkValue()).distinct().toArray();
		MainEntityType entityType = EntityMetadataCache.getDataEntityType("tbd_tradetype");
		DynamicObject[] tradeTypeCol = BusinessDataServiceHelper.load(tradeTypeIds, entityType);

		//设置产品类型
		IDataEntityType mainType = plProvisionBill.getDataEntityType();
		// tradetypes is a multi-basedata field: each item is a sub-object whose fbasedataid
		// property holds the referenced trade type.
		MulBasedataProp mulBasedataProp = (MulBasedataProp) mainType.getProperties().get("tradetypes");
		DynamicObjectType subEntityType = mulBasedataProp.getDynamicCollectionItemPropertyType();
		BasedataProp basedataProp = (BasedataProp) subEntityType.getProperties().get("fbasedataid");
		DynamicObjectCollection tradeTypes = (DynamicObjectCollection) mulBasedataProp.getValue(plProvisionBill);
		for (DynamicObject tradeTypeBill : tradeTypeCol) {
			DynamicObject tradeType = new DynamicObject(subEntityType);
			tradeTypes.add(tradeType);
			basedataProp.setValue(tradeType, tradeTypeBill);
		}
		plProvisionBill.set("tradetypes", tradeTypes);

		// 统计金额
		BigDecimal totalProvisionAmt = Arrays.stream(plBills).map(o->o.getBigDecimal("plprovisionamt")).reduce(BigDecimal::add).get();
		if (BigDecimal.ZERO.compareTo(totalProvisionAmt) == 0)
			throw new KDBizException(ResManager.loadKDString("损益单浮动损益合计金额为0，无法生成计提单。", "PlProvisionHelper_1", "tmc-tm-formplugin", new Object[0]));
		plProvisionBill.set("totalprovisionamt", totalProvisionAmt);

		// 编码
		String billNo = CodeRuleServiceHelper.getNumber("tbo_pl_provision", plProvisionBill,null);
		if(EmptyUtil.isEmpty(billNo))
			throw new KDBizException(ResManager.loadKDString("请确认已正确设置损益计提单据编号规则。", "PlProvisionHelper_0", "tmc-tm-formplugin", new Object[0]));
		plProvisionBill.set("billno", billNo);
		return plProvisionBill;
	}
	
}
