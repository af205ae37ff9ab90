/*
 * After field mapping, fills exchange-bill fields on each converted target bill from its first
 * source bill, but only when the source entity is tm_rateswap. The source is reloaded with a fixed
 * field list. The business type and the buy and sell local exchange rates are chosen by which of
 * the settlement and receive currencies equals the base currency, and the quotation codes are set
 * from that same choice. The local amounts are then computed from those rates and codes, and the
 * gain or loss from the two local amounts, so the steps must run in that order.
 */
package kd.tmc.tm.formplugin.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TradeBill2ExchangeBillConvertPlugin extends AbstractConvertPlugIn {

	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
		String descEntity = this.getTgtMainType().getName(); // 获取目标单实体
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(descEntity); // 获取目标单实体行数据
		for (ExtendedDataEntity dataEntity : billDataEntitys) {
			DynamicObject tarBill = dataEntity.getDataEntity(); // 获取目标数据包
			List<DynamicObject> srcRows = (List<DynamicObject>) dataEntity.getValue("ConvertSource"); // 获取单据转换映射源集合
			// Only the first mapped source row is used; when several source bills merge into one
			// target, the others are not read here.
			DynamicObject sourceBill = srcRows.get(0); // 获取来源单的第一个数据包
			setTarBillData(tarBill, sourceBill);// 设置目标单数据
		}
	}

	/** 设置目标单的默认数据 */
	private void setTarBillData(DynamicObject tarBill, DynamicObject srcBill) {
		String name = this.getSrcMainType().getName();
		// Any other source entity type leaves the target bill exactly as the field mapping
		// produced it.
		if ("tm_rateswap".equals(name)) {
			setTarBillData_reteSwap(tarBill, srcBill);
		}
	}

	/** 设置目标单的默认数据(利率互换) */
	private void setTarBillData_reteSwap(DynamicObject tarBill, DynamicObject sourceBill) {
		// 重新加载来源单所需字段
		DynamicObject srcBill = TmcDataServiceHelper.loadSingle(sourceBill.get("id"), this.getSrcMainType().getName(),
				"rateswaptype,initpriextype,pricerule,currency,reccurrency,basecurrency,fxquote,reclocalexrate,paylocalexrate,spotrate,reclocalfq,paylocalfq,voucherpl,plamt");
		DynamicObject currency = srcBill.getDynamicObject("currency");
		DynamicObject reccurrency = srcBill.getDynamicObject("reccurrency");
		DynamicObject basecurrency = srcBill.getDynamicObject("basecurrency");
		// The branches are tested in order, so when both currencies equal the base currency the
		// settlement-currency branch wins.
		if (currency.getLong("id") == basecurrency.getLong("id")) {// 结算币别为本位币
			tarBill.set("biztype", "exchangesettlementbill");
			tarBill.set("buyingexchangerate", 1);
			tarBill.set("sellingexchangerate", srcBill.getBigDecimal("spotrate"));
			setTarBillQuotation_rateSwap(tarBill, srcBill, true, currency, "fxquote", "quotation");
			setTarBillQuotation_rateSwap(tarBill, srcBill, false, reccurrency, "fxquote", "salequotation");
		} else if (reccurrency.getLong("id") == basecurrency.getLong("id")) {// 收款币别为本位币
			tarBill.set("biztype", "exchangpayebill");
			tarBill.set("buyingexchangerate", srcBill.getBigDecimal("spotrate"));
			tarBill.set("sellingexchangerate", 1);
			setTarBillQuotation_rateSwap(tarBill, srcBill, false, currency, "fxquote", "quotation");
			setTarBillQuotation_rateSwap(tarBill, srcBill, true, reccurrency, "fxquote", "salequotation");
		} else {// 两边币别均不是本位币
			tarBill.set("biztype", "exchangebill");
			// 买入、卖出本位币汇率分别取来源单的收、付本位币汇率
			tarBill.set("buyingexchangerate", srcBill.getBigDecimal("reclocalexrate"));
			tarBill.set("sellingexchangerate", srcBill.getBigDecimal("paylocalexrate"));
			// 报价方式按收、付本位币汇率的报价标识确定
			setTarBillQuotation_rateSwap(tarBill, srcBill, false, currency, "reclocalfq", "quotation");
			setTarBillQuotation_rateSwap(tarBill, srcBill, false, reccurrency, "paylocalfq", "salequotation");
		}
		// 买入本位币金额、卖出本位币金额： 报价方式为0时, 金额 = 买入（卖出）金额 * 买入（卖出）本位币汇率,
		// 否则 金额 = 买入（卖出）金额 / 买入（卖出）本位币汇率.
		setLocAmt(tarBill, basecurrency, "quotation", "buyamount", "buyinglocalamount", "buyingexchangerate");
		// For example, sellamount 10, salequotation "0", sellingexchangerate 7.1 and amtprecision
		// 2 give sellinglocalamount 71.00; with salequotation "1" and a rate of 0.5 it would be 10
		// / 0.5 = 20.00.
		setLocAmt(tarBill, basecurrency, "salequotation", "sellamount", "sellinglocalamount", "sellingexchangerate");
		// 汇兑损益 = 卖出本位币金额 - 买入本位币金额
		setExchangegainorloss_rateSwap(tarBill);
	}

	/**
	 * Reads the amount, rate and quotation code from the target bill itself, so the rates and
	 * codes must already be set. Code "0" multiplies and any other code divides, both rounded to
	 * the base currency's amtprecision. When dividing with an empty rate, the local amount is left
	 * unchanged.
	 */
	private void setLocAmt(DynamicObject tarBill, DynamicObject basecurrency, String quotationName, String amtName, String locAmtName, String exchangeRateName) {
		String quotation = tarBill.getString(quotationName);
		BigDecimal amt = tarBill.getBigDecimal(amtName);
		BigDecimal rate = tarBill.getBigDecimal(exchangeRateName);
		if ("0".equals(quotation)) {
			tarBill.set(locAmtName, amt.multiply(rate).setScale(basecurrency.getInt("amtprecision"), RoundingMode.HALF_UP));
		} else if (!EmptyUtil.isEmpty(rate)) {
			tarBill.set(locAmtName, amt.divide(rate, basecurrency.getInt("amtprecision"), 4));
		}
	}

	/**
	 * Subtracts the local amounts written by setLocAmt; for example, 71.00 sold and 70.50 bought
	 * give 0.50.
	 */
	private void setExchangegainorloss_rateSwap(DynamicObject tarBill) {
		BigDecimal sellinglocalamount = tarBill.getBigDecimal("sellinglocalamount");
		BigDecimal buyinglocalamount = tarBill.getBigDecimal("buyinglocalamount");
		BigDecimal exchangegainorloss = sellinglocalamount.subtract(buyinglocalamount);
		tarBill.set("exchangegainorloss", exchangegainorloss);
	}

	/**
	 * A base-currency side always gets code "0", so setLocAmt multiplies by the rate 1 set beside
	 * it. Otherwise the code comes from comparing the currency number with the text before the
	 * first slash of the named source quotation field: "USD/CNY" gives "0" for USD and "1" for
	 * CNY.
	 */
	private void setTarBillQuotation_rateSwap(DynamicObject tarBill, DynamicObject srcBill, boolean isBaseCurrency, DynamicObject currency, String localfqName, String filedName) {
		if (isBaseCurrency) {
			tarBill.set(filedName, "0");
		} else {
			// 报价标识形如"币别1/币别2", 当前币别为币别1时报价方式为0, 否则为1
			String localfq = srcBill.getString(localfqName);
			if (currency.getString("number").equals(localfq.split("/")[0])) {// 币别1/币别2
				tarBill.set(filedName, "0");
			} else {
				tarBill.set(filedName, "1");
			}
		}
	}

}
