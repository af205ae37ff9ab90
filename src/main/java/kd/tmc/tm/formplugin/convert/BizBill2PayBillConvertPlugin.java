/*
 * Turns a business bill into a payment bill during document conversion. beforeBuildRowCondition
 * stops the conversion unless the option carries the call_by_settle variable. afterFieldMapping
 * loads each target's source bill with the fields from getSelector and stamps the source
 * references. dealPayData then picks a filler from the bill's operation and product entity type.
 * Most fillers set currency, expected date and actual amount through setValue, then write the
 * single entry row through addEntry. The settle tag is left as PL only when fillPayInfoWithPl ran;
 * otherwise it defaults to non-PL.
 */
package kd.tmc.tm.formplugin.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.enums.SettleTagEnum;
import kd.tmc.tm.common.enums.SwapTypeEnum;
import kd.tmc.tm.common.helper.ForexOptionsHelper;

import org.apache.commons.lang.StringUtils;

/**
 * @Description 业务单转付款单
 * 
 */
public class BizBill2PayBillConvertPlugin extends AbstractConvertPlugIn {
	
	/**
	 * Columns loaded for the source bill in afterFieldMapping. Every field the methods below read
	 * directly from bizBill is listed here, so a new read should add its field too. The capacity
	 * of 20 holds all 19 names without growing.
	 */
	private List<String> getSelector(){
        List<String> selector = new ArrayList<>(20);
        selector.add("id");
        selector.add("billno");
        selector.add("settleamount");
        selector.add("settlecurrency");
        selector.add("operate");
        selector.add("cashflow");
        selector.add("tradebill");
        selector.add("isrollsettle");
        selector.add("cfpayamount");
        selector.add("bizamt1");
        selector.add("bizamt2");
        selector.add("deliverydate");
        selector.add("plcurrency");
        selector.add("plamt");
        selector.add("plsettledate");
        selector.add("protecttype");
        selector.add("paycurrency");
        selector.add("cashflow_pay");
        selector.add("cashflow_rec");
        return selector;
    }
	
	@Override
	public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
		super.beforeBuildRowCondition(e);
		// Conversion is allowed only when the caller puts call_by_settle on the option. Any other
		// call, including one with no option, throws a business exception and builds no rows.
		if (EmptyUtil.isNoEmpty(getOption())
				&& (getOption().containsVariable("call_by_settle"))) {
			return;
		} else {
			throw new KDBizException(ResManager.loadKDString(
					"只能通过结算生成付款单。",
                    "BizBill2PayBillConvertPlugin_0",
                    "tmc-tm-formplugin", new Object[0]));
		}
	}
	
	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
		String descEntity = this.getTgtMainType().getName();
		// Targets are looked up by the target main entity name, so each pay bill header is
		// processed once.
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(descEntity);
		for (ExtendedDataEntity dataEntity : billDataEntitys) {
			DynamicObject payBill = dataEntity.getDataEntity();
			// ConvertSource holds the source rows mapped to this target. Only the first row's id
			// is used below, so each payment bill is built from exactly one business bill.
			List<DynamicObject> srcRows = (List<DynamicObject>) dataEntity.getValue("ConvertSource");
			// 获取来源主键id
			Object srcId = ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcRows.get(0));
			// 获取来源单
			DynamicObject bizBill = TmcDataServiceHelper.loadSingle(srcId, this.getSrcMainType().getName(),StringUtils.join(getSelector(), ","));
			//设置源单信息
			setSource(payBill, bizBill);
			//处理付款单数据
			dealPayData(payBill,bizBill);
			//设置付款单结算方式，未填写时，默认非轧差
			if(EmptyUtil.isEmpty(payBill.get("settletag"))){
				// fillPayInfoWithPl sets the tag to PL, so this default reaches only the other
				// paths, or operations that filled nothing.
				payBill.set("settletag", SettleTagEnum.NON_PL.getValue());
			}
		}
	}
	
	/**
	 * Protected so subclasses can stamp a different origin. The source type and bill type are
	 * fixed strings, and the id is the loaded bill's primary key.
	 */
	protected void setSource(DynamicObject payBill, DynamicObject bizBill) {
		payBill.set("sourcetype", "TM");
		payBill.set("sourcebillid", bizBill.getPkValue());
		payBill.set("sourcebilltype", "tm_businessbill");
	}
	
	/**
	 * The product entity comes from the protecttype number through ProductTypeEnum, and the
	 * operation from BizOperateEnum.valueOf. valueOf throws IllegalArgumentException for a name
	 * that is not a constant. Any operation or operation/entity pair not matched below leaves the
	 * pay bill untouched. Only the settle tag default then applies.
	 */
	private void dealPayData(DynamicObject payBill,DynamicObject bizBill){
		BigDecimal amount = Constants.ZERO;
    	DynamicObject productType = bizBill.getDynamicObject("protecttype");
        String entityType = ProductTypeEnum.getEnumByValue(productType.getString("number")).getEntity();
        String operate = bizBill.getString("operate");
        BizOperateEnum bizOp = BizOperateEnum.valueOf(operate);
        switch (bizOp) {
        case bdelivery:
        case bdelivery_n:
        case bdelivery_f:
        	// Near, far and plain delivery of forwards and swaps. The onemorebill variable marks
        	// that a netting bill exists alongside this one.
        	if ("tm_forex_forward".equals(entityType) || "tm_forex_swaps".equals(entityType)) {
        		if(getOption().containsVariable("onemorebill")){
        			//当轧差单与交割单同时存在时，远期类产品给实际支付/收款字段填充轧差金额
        			fillPayInfoWithPl(bizBill, payBill);
        		}else {
        			fillPayInfoWithDey(bizBill, payBill);
				}
        	}
        	break;
        case expiredey:
        case expiredey_f:
        case expiredey_n:
        	// On expiry, spot forex and swaps always pay the delivery amounts. Forwards depend on
        	// the trade's delivery way: deliverable uses delivery amounts, non-deliverable uses
        	// the P/L amount. Any other delivery way fills nothing.
        	if ("tm_forex".equals(entityType)
        			|| "tm_forex_swaps".equals(entityType)) {
        		fillPayInfoWithDey(bizBill, payBill);
			}
        	if ("tm_forex_forward".equals(entityType)) {
        		DynamicObject tradeBill = bizBill.getDynamicObject("tradebill");
        		String deliveryWay = tradeBill.getString("deliveryway");
        		if (DeliveryWayEnum.deliverable.getValue().equals(deliveryWay)) {
        			fillPayInfoWithDey(bizBill, payBill);
        		}
        		if (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)) {
        			fillPayInfoWithPl(bizBill, payBill);
        		}
        	}
        	break;
        case flat_n:
        case flat_f:
        	if ("tm_forex_swaps".equals(entityType)) {
        		fillPayInfoWithPl(bizBill, payBill);
        	}
        	break;
        case exercise:
        	if ("tm_forex_options".equals(entityType)) {
        		DynamicObject tradeBill = bizBill.getDynamicObject("tradebill");
        		String deliveryWay = tradeBill.getString("deliveryway");
        		// Deliverable option exercise pays the currency chosen by direction and trade
        		// type. Any other delivery way pays the absolute settlement amount.
        		if (DeliveryWayEnum.deliverable.getValue().equals(deliveryWay)) {
        			// 交割,付款金额
        			fillPayInfoWithDeyOption(bizBill, payBill);
        		} else {
        			// 预计付款日期取业务单的交割日期，而不是plsettledate
        			fillPayInfoWithSettle(bizBill, payBill,bizBill.getDate("deliverydate"));
        		}
        	}
        	// Only the entry row is written here; header currency, date and actual amount are not
        	// set. Example: settleamount -300 gives a payable of 300.
        	if ("tm_ratebound".equals(entityType)) {
        		//应付金额＝商业单处理结算方式对应的金额的相反数字
        		amount = getPayAmountBySettle(bizBill);
        		// 付款单分录取源单编号，应付金额与实际支付金额均为该金额
        		addEntry(amount, bizBill, payBill);
        	}
        	break;
        case flat:
        	dealFlat(entityType, bizBill, payBill);
        	break;
        case defer:
        case maudate:
        case defer_n:
        case defer_f:
        case maudate_n:
        case maudate_f:
        	//产品类型为远期和掉期类时，直接获取轧差数据
        	if ("tm_forex_forward".equals(entityType) || "tm_forex_swaps".equals(entityType)) {
        		fillPayInfoWithPl(bizBill, payBill);
        	}
        	break;
        case pay:
        	dealPay(entityType, bizBill, payBill);
        	break;
        case interestpay:
        	if ("tm_rateswap".equals(entityType)) {
        		Long cashflow_pay = bizBill.getLong("cashflow_pay");
        		Long cashflow_rec = bizBill.getLong("cashflow_rec");
        		// When both cash flow ids are present the swap type decides the amount. A type
        		// that is neither rate nor currency keeps the initial zero. Example: rate swap,
        		// settleamount -1234.567, pay currency precision 2, gives 1234.57.
        		if(!EmptyUtil.isAnyoneEmpty(cashflow_pay,cashflow_rec)){
        			// 支付与收取现金流均存在时：互换方式为利率时，应付金额=结算金额绝对值；互换方式为币种时，应付金额=bizamt1
                	DynamicObject tradeBill = bizBill.getDynamicObject("tradebill");
                	String rateswapType = tradeBill.getString("rateswaptype");
                	if(SwapTypeEnum.rate.getValue().equals(rateswapType)){
                		amount = bizBill.getBigDecimal("settleamount").abs();
                	}
                	if (SwapTypeEnum.currency.getValue().equals(rateswapType)) {
                		amount = bizBill.getBigDecimal("bizamt1");
				}
        		}else{
        			// 否则应付金额=bizamt1
        			amount = bizBill.getBigDecimal("bizamt1");
        		}
        		DynamicObject currency = bizBill.getDynamicObject("paycurrency");
        		// With no pay currency the amount keeps its full scale and a null currency is
        		// written to the header.
        		if(currency != null){
        			amount = amount.setScale(currency.getInt("amtprecision"),BigDecimal.ROUND_HALF_UP);
        		}
        		// 预计付款日期=实际结算日，付款币种=支付币种，实际支付金额=应付金额
        		setValue(payBill,currency,bizBill.getDate("plsettledate"),amount);
        		// 付款单分录取源单编号，应付金额与实际支付金额均为该金额
                addEntry(amount, bizBill, payBill);
        	}
        	// The expected date is set before dealPay, which then sets the settlement currency and
        	// the negated settlement amount.
        	if ("tm_forwrateagree".equals(entityType)) {
        		payBill.set("expectdate", bizBill.get("plsettledate"));
        		dealPay(entityType, bizBill, payBill);
        	}
        	break;
        case capitalpay:
        	if ("tm_rateswap".equals(entityType)) {
        		// Capital payment always uses bizamt1, rounded to the pay currency precision when
        		// that currency exists.
        		amount = bizBill.getBigDecimal("bizamt1");
        		DynamicObject currency = bizBill.getDynamicObject("paycurrency");
        		if(currency != null){
        			amount = amount.setScale(currency.getInt("amtprecision"),BigDecimal.ROUND_HALF_UP);
        		}
        		// 预计付款日期=实际结算日，付款币种=支付币种，实际支付金额=应付金额
        		setValue(payBill,currency,bizBill.getDate("plsettledate"),amount);
        		// 付款单分录取源单编号，应付金额与实际支付金额均为该金额
                addEntry(amount, bizBill, payBill);
        	}
        	break;
        }
    }
	
	/**
	 * Only the first entry row is used. It is created when the collection is empty, so repeated
	 * calls overwrite the same row instead of adding rows.
	 */
	protected void addEntry(BigDecimal amount, DynamicObject bizBill, DynamicObject payBill) {
		DynamicObjectCollection entrys = payBill.getDynamicObjectCollection("entry");
		if (entrys.size() <= 0) {
			entrys.addNew();
		}
		DynamicObject entry = entrys.get(0);
		entry.set("contractnumber", bizBill.get("billno"));
		entry.set("e_payableamt", amount);
		entry.set("e_actamt", amount);
	}
	
	/**
	 * Header fields shared by every filler. The currency may be null on the rate swap paths.
	 */
	protected void setValue(DynamicObject payBill, DynamicObject currency,
			Date expectdate, BigDecimal amount) {
		payBill.set("expectdate", expectdate);
		payBill.set("currency", currency);
		payBill.set("actpayamt", amount);
	}
	
	/**
	 * Loan with roll settlement pays the negated settlement amount. Otherwise loans and deposits
	 * pay by trade direction, and FRAs also take the settlement currency. Any other entity type
	 * writes an entry with zero.
	 */
	protected void dealPay(String entityType, DynamicObject bizBill, DynamicObject payBill) {
		BigDecimal amount = BigDecimal.ZERO;
		// 借款
		if ("tm_loan".equals(entityType)) {
			boolean isRollSettle = bizBill.getBoolean("isrollsettle");
			if (isRollSettle) {
				amount = getPayAmountBySettle(bizBill);
			} else {
				amount = getPayAmount(bizBill);
			}
		}
		// 存放款
		if ("tm_deposit".equals(entityType)) {
			amount = getPayAmount(bizBill);
		}
		// 远期利率协议
		if ("tm_forwrateagree".equals(entityType)) {
			amount = getPayAmountBySettle(bizBill);
			DynamicObject currency = bizBill.getDynamicObject("settlecurrency");
			payBill.set("currency", currency);
		}
		addEntry(amount, bizBill, payBill);
	}
	
	/**
	 * The branches are independent ifs keyed on distinct entity types, so at most one runs for a
	 * given bill.
	 */
	protected void dealFlat(String entityType, DynamicObject bizBill, DynamicObject payBill) {
		// 期权：按结算金额绝对值与结算币种付款，预计付款日期取实际结算日
		if ("tm_forex_options".equals(entityType)) {
			fillPayInfoWithSettle(bizBill, payBill,bizBill.getDate("plsettledate"));
		}
		if ("tm_ratebound".equals(entityType)) {
			//应付金额＝商业单处理结算方式对应的金额的相反数
			BigDecimal amount = getPayAmountBySettle(bizBill);
			// 付款单分录取源单编号，应付金额与实际支付金额均为该金额
			addEntry(amount, bizBill, payBill);
		}
		//实际支付金额=轧差盈亏金额；付款币种=盈亏币种；预计付款日期=实际轧差日
		if ("tm_forex".equals(entityType) || "tm_forex_forward".equals(entityType)) {
			fillPayInfoWithPl(bizBill, payBill);
		}
	}
	
	/**
	 * Buy pays the sell currency with bizamt2; any other direction pays the trade currency with
	 * bizamt1. When the operation name holds "_f" after its first character (a far leg), the pair
	 * is swapped. Example: buy with bdelivery_f pays currency and bizamt1.
	 */
	protected void fillPayInfoWithDey(DynamicObject bizBill, DynamicObject payBill){
		Date expectdate = bizBill.getDate("deliverydate");
    	DynamicObject tradeBill = bizBill.getDynamicObject("tradebill");
    	String dir = tradeBill.getString("tradedirect");
    	DynamicObject currency;
    	BigDecimal amount;
    	if (TradeDirectionEnum.buy.getValue().equals(dir)) {
    		currency = tradeBill.getDynamicObject("sellcurrency");
            amount = bizBill.getBigDecimal("bizamt2");
		}else {
			currency = tradeBill.getDynamicObject("currency");
	        amount = bizBill.getBigDecimal("bizamt1");
		}
    	//操作为远端（含_f）时，收付方向反向处理
    	String op = bizBill.getString("operate");
    	if (op.indexOf("_f") > 0) {
    		if (TradeDirectionEnum.buy.getValue().equals(dir)) {
    			currency = tradeBill.getDynamicObject("currency");
    			amount = bizBill.getBigDecimal("bizamt1");
    		}else{
    			currency = tradeBill.getDynamicObject("sellcurrency");
        		amount = bizBill.getBigDecimal("bizamt2");
    		}
		}
    	// The sign is dropped before rounding. Example: -1000.456 in a currency of precision 2
    	// becomes 1000.46.
    	amount = amount.abs();
    	amount = amount.setScale(currency.getInt("amtprecision"),BigDecimal.ROUND_HALF_UP);
    	setValue(payBill,currency,expectdate,amount);
    	addEntry(amount, bizBill, payBill);
	}
	
	/**
	 * Like fillPayInfoWithDey, except ForexOptionsHelper decides from direction and trade type
	 * which side is paid, and there is no far-leg swap.
	 */
	protected void fillPayInfoWithDeyOption(DynamicObject bizBill, DynamicObject payBill){
		Date expectdate = bizBill.getDate("deliverydate");
    	DynamicObject tradeBill = bizBill.getDynamicObject("tradebill");
    	String dir = tradeBill.getString("tradedirect");
    	String tradeType = tradeBill.getString("tradetype");
    	DynamicObject currency;
    	BigDecimal amount;
    	if (ForexOptionsHelper.callAndBuyORPutAndsell(dir, tradeType)) {
    		currency = tradeBill.getDynamicObject("sellcurrency");
            amount = bizBill.getBigDecimal("bizamt2");
		}else {
			currency = tradeBill.getDynamicObject("currency");
	        amount = bizBill.getBigDecimal("bizamt1");
		}
    	amount = amount.abs();
    	amount = amount.setScale(currency.getInt("amtprecision"),BigDecimal.ROUND_HALF_UP);
    	setValue(payBill,currency,expectdate,amount);
    	addEntry(amount, bizBill, payBill);
	}
	
	/**
	 * Pays the absolute P/L amount in the P/L currency on the actual settle date. It marks the
	 * bill as PL, which keeps afterFieldMapping from overwriting the tag.
	 */
	protected void fillPayInfoWithPl(DynamicObject bizBill, DynamicObject payBill){
		BigDecimal amount = bizBill.getBigDecimal("plamt");
		amount = amount.abs();
		DynamicObject currency = bizBill.getDynamicObject("plcurrency");
		amount = amount.setScale(currency.getInt("amtprecision"),BigDecimal.ROUND_HALF_UP);
		setValue(payBill,currency,bizBill.getDate("plsettledate"),amount);
    	addEntry(amount, bizBill, payBill);
    	// 付款单结算方式设为轧差
    	payBill.set("settletag", SettleTagEnum.PL.getValue());
    }
	
	/**
	 * The expected date comes from the caller: the delivery date for option exercise, plsettledate
	 * for option close-out.
	 */
	protected void fillPayInfoWithSettle(DynamicObject bizBill, DynamicObject payBill,Date expectdate){
		BigDecimal amount = bizBill.getBigDecimal("settleamount");
		amount = amount.abs();
		DynamicObject currency = bizBill.getDynamicObject("settlecurrency");
		amount = amount.setScale(currency.getInt("amtprecision"),BigDecimal.ROUND_HALF_UP);
		setValue(payBill,currency,expectdate,amount);
		// The check leaves pay bill types that lack a paymentchannel property untouched.
		if(payBill.getDynamicObjectType().getProperties().containsKey("paymentchannel")){
			payBill.set("paymentchannel", null);
		}
    	addEntry(amount, bizBill, payBill);
	}
	
	/**
	 * Buy pays bizamt2, any other direction pays bizamt1. The sign is kept and no rounding is
	 * applied.
	 */
	private BigDecimal getPayAmount(DynamicObject bizBill){
		BigDecimal amount = Constants.ZERO;
		DynamicObject tradeBill = bizBill.getDynamicObject("tradebill");
		String dir = tradeBill.getString("tradedirect");
		if (TradeDirectionEnum.buy.getValue().equals(dir)) {
			amount = amount.add(bizBill.getBigDecimal("bizamt2"));
		}else{
			amount = amount.add(bizBill.getBigDecimal("bizamt1"));
		}
		return amount;
	}
	
	private BigDecimal getPayAmountBySettle(DynamicObject bizBill){
		// Flips the sign of the settlement amount. Example: -500 gives 500 and 200 gives -200.
		return bizBill.getBigDecimal("settleamount").negate();
	}
}
