/*
 * Post-processes a lifecycle application bill after the platform maps its fields from a trade: it
 * rewrites the swap operate code, validates the amount against the trade's business record,
 * derives the remaining amounts, sets the base currency, fills the voucher P&L figures and sets
 * the P&L confirmation status. Order matters: convertOperateValForSwaps runs first because
 * isShowVoucherPlPanel and setVoucherPl read the rewritten operate code and branch on its
 * "_n"/"_f" suffix. The business-record checks run before the remaining amounts are derived, and
 * basecurrency is resolved before dealVoucherPl, which needs its id and number. dealVoucherPl
 * calls isShowVoucherPlPanel, then queryPriceRule and setVoucherPl, and it writes only when the
 * panel is shown.
 */
package kd.tmc.tm.formplugin.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.enums.OptionsTradeTypeEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.enums.PlConfirmStatusEnum;
import kd.tmc.tm.common.helper.BusinessBillHelper;
import kd.tmc.tm.common.helper.ForexHelper;

/**
 * 
 *@Decription  转单后设置默认的生命周期申请单的参数
 */
public class BusinessBillConvertPlugin extends AbstractConvertPlugIn {

	/**
	 * Handles only the first target entity found for the target main type; any further target
	 * bills in the set are left as mapped.
	 */
	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
		//在这里修改目标单据值
		String descEntity = this.getTgtMainType().getName();
		ExtendedDataEntity tgtBillDataEntitys[] = e.getTargetExtDataEntitySet().FindByEntityKey(descEntity);

		DynamicObject tarBill = tgtBillDataEntitys[0].getDataEntity();
		tarBill.getDynamicObject("org");
		String protectTypeNumber = tarBill.getDynamicObject("protecttype").getString("number");
		// Swap bills are matched by the product type's number, while setVoucherPl matches options
		// by the product type's id.
		if (ProductTypeEnum.FOREXSWAPS.getValue().equals(protectTypeNumber)) {
			// 外汇掉期转单操作值处理
			convertOperateValForSwaps(tarBill);
		}
		DynamicObject plCurrency = ForexHelper.getDefaultPlCurrency(tarBill);
		tarBill.set("plcurrency", plCurrency);
		// Stops the conversion when the business record referenced by bizrecordid no longer exists
		// in tm_bizrecord.
		if (!QueryServiceHelper.exists("tm_bizrecord", tarBill.get("bizrecordid"))){
			throw new KDBizException(ResManager.loadResFormat("\u8be5\u4ea4\u6613\u5355\u5df2\u53d1\u751f\u53d8\u66f4\uff0c\u8bf7\u91cd\u65b0\u7f16\u8f91\u751f\u547d\u5468\u671f\u7533\u8bf7\u5355\u3002",
					"BusinessBillConvertPlugin2", "tmc-tm-formplugin"));
		};
		
		DynamicObject bizRecord = BusinessDataServiceHelper.loadSingle(tarBill.get("bizrecordid"), "tm_bizrecord",
				"bizdate,enddate,exrate,restamt,swapdir,desc");
		// Rejects the bill when the requested amount bizamt1 is larger than the record's
		// undelivered restamt; an equal amount passes.
		if (tarBill.getBigDecimal("bizamt1").compareTo(bizRecord.getBigDecimal("restamt")) > 0) {
			throw new KDBizException(ResManager.loadResFormat("\u8be5\u4ea4\u6613\u5355\u5bf9\u5e94\u7684\u751f\u547d\u5468\u671f\u9009\u62e9\u6846\u4e0b\u7684\u672a\u4ea4\u5272\u91d1\u989d\u5c0f\u4e8e\u7533\u8bf7\u7684\u91d1\u989d\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u6570\u636e\u3002",
					"BusinessBillConvertPlugin1", "tmc-tm-formplugin"));
		}

		// Remaining first-leg amount, e.g. restamt 1000 and bizamt1 400 give restamt1 600.
		tarBill.set("restamt1", bizRecord.getBigDecimal("restamt").subtract(tarBill.getBigDecimal("bizamt1")));
		// The second-leg remainder keeps the bizamt2/bizamt1 ratio: with bizamt2 2800 the result
		// is 600 × 2800 / 400 = 4200, kept to 10 decimals with HALF_UP.
		BigDecimal restamt2 = tarBill.getBigDecimal("restamt1").multiply(tarBill.getBigDecimal("bizamt2"));
		restamt2 = restamt2.divide(tarBill.getBigDecimal("bizamt1"), 10, RoundingMode.HALF_UP);
		tarBill.set("restamt2", restamt2);

		BusinessBillHelper.buildOtherForPush(tarBill);

		DynamicObject tradebill = tarBill.getDynamicObject("tradebill");
		// The accounting info is read for the trade bill's org, not for the org on the target
		// bill.
		Map<String, Long> baseAccountingInfo = BaseDataServiceHelper
				.getBaseAccountingInfo(tradebill.getDynamicObject("org").getLong("id"));
		Long baseCurrencyId = baseAccountingInfo.get("baseCurrencyID");
		if (EmptyUtil.isEmpty(baseCurrencyId)) {
			throw new KDBizException(ResManager.loadKDString("\u8bf7\u8bbe\u7f6e\u5f53\u524d\u4ea4\u6613\u4e3b\u4f53\u7684\u6838\u7b97\u7ec4\u7ec7\u672c\u4f4d\u5e01\u3002", "BizBillEdit_2",
					"tmc-tm-formplugin"));
		}
		DynamicObject basecurrency = TmcDataServiceHelper.loadSingleFromCache(baseCurrencyId, "bd_currency");
		tarBill.set("basecurrency", basecurrency);

		dealVoucherPl(tarBill, tradebill, basecurrency);

		// Bills that cannot be P&L-confirmed are forced to unconfirmed with status None; otherwise
		// the status follows the mapped isplconfirm flag.
		if (BusinessBillHelper.cannotPlConfirm(tarBill)) {
			tarBill.set("isplconfirm", false);
			tarBill.set("plconfirmstatus", PlConfirmStatusEnum.None.getValue());
		} else {
			Boolean isPlConfim = tarBill.getBoolean("isplconfirm");
			tarBill.set("plconfirmstatus",
					isPlConfim ? PlConfirmStatusEnum.Confirmed.getValue() : PlConfirmStatusEnum.ToBeConfirmed.getValue());
		}

		// 如果平仓有金额并且有币种，则金额精度处理
		if (EmptyUtil.isNoEmpty(tarBill.get("plamt")) && EmptyUtil.isNoEmpty(tarBill.get("plcurrency"))) {
			BigDecimal plAmt = tarBill.getBigDecimal("plamt");
			int amtPrecision = tarBill.getDynamicObject("plcurrency").getInt("amtprecision");
			// Rounds to the P&L currency's amount precision, e.g. 12.345 with precision 2 becomes
			// 12.35.
			plAmt = plAmt.setScale(amtPrecision, RoundingMode.HALF_UP);
			tarBill.set("plamt", plAmt);
		}
	}

	/**
	 * 处理凭证平仓
	 */
	protected void dealVoucherPl(DynamicObject tarBill, DynamicObject tradebill, DynamicObject basecurrency) {

		// 是否显示凭证平仓面板
		if (isShowVoucherPlPanel(tarBill, tradebill, basecurrency.getLong("id"))) {

			// Throws before anything is written when the trade has no pricing rule, so
			// show_voucher_pl_panel stays unset in that case.
			DynamicObject priceRule = queryPriceRule(tradebill);
			tarBill.set("show_voucher_pl_panel", Boolean.TRUE);
			setVoucherPl(tarBill, tradebill, priceRule, basecurrency);
		}
	}

	/**
	 * 查询定价规则对象
	 */
	protected DynamicObject queryPriceRule(DynamicObject tradebill) {
		// Returns one query row holding the rule's forex quote id and issue time, which
		// setVoucherPl reads as "forexquote.id".
		DynamicObject priceRule = tradebill.getDynamicObject("pricerule");
		if (priceRule == null) {
			throw new KDBizException(ResManager.loadKDString("\u4ea4\u6613%s\u672a\u8bbe\u7f6e\u5b9a\u4ef7\u89c4\u5219\uff0c\u8bf7\u68c0\u67e5\u3002", "BizBillEdit_3",
					"tmc-tm-formplugin", tradebill.getString("number")));
		}

		return QueryServiceHelper.queryOne("md_pricerule", "forexquote.id,forexquote.issuetime",
				new QFilter[] { new QFilter("id", "=", tradebill.getDynamicObject("pricerule").getLong("id")) });
	}
	
	/**
	 * 是否显示凭证平仓面板
	 */
	protected boolean isShowVoucherPlPanel(DynamicObject tarBill, DynamicObject tradeBill, Long localCurrencyId) {

		// Returns true only for a cross-currency trade, where neither the buy nor the sell
		// currency is the local currency. The trade must also use the deliverable delivery way,
		// and the operate code must be one of the seven listed.
		DynamicObject buycurrency = tradeBill.getDynamicObject("currency");
		DynamicObject sellcurrency = tradeBill.getDynamicObject("sellcurrency");
		// A trade missing either currency never shows the panel.
		if (EmptyUtil.isAnyoneEmpty(buycurrency, sellcurrency)) {
			return false;
		}

		long buyCurrencyId = buycurrency.getLong("id");
		long sellCurrencyId = sellcurrency.getLong("id");
		String op = tarBill.getString("operate");
		return buyCurrencyId != localCurrencyId && sellCurrencyId != localCurrencyId
				&& DeliveryWayEnum.deliverable.getValue().equals(tradeBill.getString("deliveryway")) && (
				// 到期交割、行权及业权交割
				BizOperateEnum.expiredey.getValue().equals(op) || BizOperateEnum.expiredey_n.getValue().equals(op)
						|| BizOperateEnum.expiredey_f.getValue().equals(op)
						|| BizOperateEnum.exercise.getValue().equals(op) || BizOperateEnum.bdelivery.getValue().equals(op)
						|| BizOperateEnum.bdelivery_n.getValue().equals(op)
						|| BizOperateEnum.bdelivery_f.getValue().equals(op));

	}

	/**
	 * Converts both legs into the local currency at the bill date using the pricing rule's quote
	 * source, and stores the two quotes, the two rates and their difference as voucher P&L. The
	 * flag decides whether the trade's own currency and bizamt1 are the buy side (true) or whether
	 * the legs swap roles (false).
	 */
	private void setVoucherPl(DynamicObject tarBill, DynamicObject tradeBill, DynamicObject priceRule, DynamicObject localCurrency) {
		String op = tarBill.getString("operate");
		boolean flag = true;

		String tradetype = tradeBill.getString("tradetype");
        String dir = tradeBill.getString("tradedirect");
        
        DynamicObject protectType = tradeBill.getDynamicObject("protecttype");
        String protectId = protectType.getString("id");
		// For forex options the legs swap for a sold call or a bought put; all other option cases
		// keep the trade's currency as the buy side.
		if (ProductTypeEnum.FOREXOPTION.getId().equals(protectId)) {
			if (OptionsTradeTypeEnum.call.getValue().equals(tradetype) && TradeDirectionEnum.sell.getValue().equals(dir)
					|| OptionsTradeTypeEnum.put.getValue().equals(tradetype)
							&& TradeDirectionEnum.buy.getValue().equals(dir)) {
				flag = false;
			}
		} else {
			// For other products the legs swap when a near-side operate code (no "_f") meets a
			// "sell" direction, or when a far-leg code containing "_f" meets a "buy" direction.
			if (op.indexOf("_f") < 0 && "sell".equals(dir)
					|| op.indexOf("_f") > 0 && "buy".equals(dir)) {
				flag = false;
			}
		}

		BigDecimal buyAmt;
		BigDecimal sellAmt;
		DynamicObject buyCurrency;
		DynamicObject sellCurrency;

		if (flag) {
			buyAmt = tarBill.getBigDecimal("bizamt1");
			sellAmt = tarBill.getBigDecimal("bizamt2");
			buyCurrency = tradeBill.getDynamicObject("currency");
			sellCurrency = tradeBill.getDynamicObject("sellcurrency");
		} else {
			buyAmt = tarBill.getBigDecimal("bizamt2");
			sellAmt = tarBill.getBigDecimal("bizamt1");
			buyCurrency = tradeBill.getDynamicObject("sellcurrency");
			sellCurrency = tradeBill.getDynamicObject("currency");
		}
		// Each amount is rounded to its own currency's precision before conversion, so rounding
		// differences carry into voucher_pl.
		int buyAmtPrecision = buyCurrency.getInt("amtprecision");
		buyAmt = buyAmt.setScale(buyAmtPrecision, RoundingMode.HALF_UP);
		int sellAmtPrecision = sellCurrency.getInt("amtprecision");
		sellAmt = sellAmt.setScale(sellAmtPrecision, RoundingMode.HALF_UP);
		
		//计算汇率
	    String buyCurrencyNumber = buyCurrency.getString("number");
        String sellCurrencyNumber = sellCurrency.getString("number");
        
        Date bizDate = tarBill.getDate("bizdate");
        // Asks for the pair "BUY/LOCAL", but the quote that comes back may be stated the other way
        // round, so its fxquote string is checked below.
        ForexQuoteInfo buyCurFqInfo = MarketDataServiceHelper.getForexQuoteInfo(
        		priceRule.getLong("forexquote.id"), 
        		buyCurrencyNumber + "/" + localCurrency.getString("number"),
        		bizDate, null);

        String buyCurFxQuote = buyCurFqInfo.getFxquote();//获取的行情货币对
        BigDecimal buyExRate;
		BigDecimal buyExAmt;
	
		// If the returned pair starts with the buy currency, the rate gives local units per buy
		// unit, so the amount is multiplied by the buy price: 100 at 7.1 gives 710. Otherwise the
		// pair is inverted, so the amount is divided by the sell price to 10 decimals: 100 / 0.5 =
		// 200.
		if (buyCurrencyNumber.equals(buyCurFxQuote.split("/")[0])) {
			buyExRate = buyCurFqInfo.getBuyPrice();
			buyExAmt = buyAmt.multiply(buyExRate);
		} else {
			buyExRate = buyCurFqInfo.getSellPrice();
			buyExAmt = buyAmt.divide(buyExRate, 10, RoundingMode.HALF_UP);
		}
		ForexQuoteInfo sellCurFqInfo = MarketDataServiceHelper.getForexQuoteInfo(
				priceRule.getLong("forexquote.id"),
				sellCurrencyNumber + "/" + localCurrency.getString("number"),
				bizDate, null);

        String sellCurFxQuote = sellCurFqInfo.getFxquote();
        BigDecimal sellExRate;
		BigDecimal sellExAmt;
	
		// Same orientation test for the sell leg, using its own quote.
		if (sellCurrencyNumber.equals(sellCurFxQuote.split("/")[0])) {
			sellExRate = sellCurFqInfo.getBuyPrice();
			sellExAmt = sellAmt.multiply(sellExRate);
		} else {
			sellExRate = sellCurFqInfo.getSellPrice();
			sellExAmt = sellAmt.divide(sellExRate, 10, RoundingMode.HALF_UP);
		}
		
		tarBill.set("buy_local_fq", buyCurFxQuote);
    	tarBill.set("buy_local_exrate", buyExRate);
    	tarBill.set("sell_local_fq", sellCurFxQuote);
    	tarBill.set("sell_local_exrate", sellExRate);
    	// Local value of the buy leg minus local value of the sell leg, e.g. 710 − 700 = 10.
    	tarBill.set("voucher_pl", buyExAmt.subtract(sellExAmt));
	}
	
	// 外汇掉期转单操作字段处理
	private void convertOperateValForSwaps(DynamicObject tarBill) {
		// Rewrites the five generic operate codes to their "_n" variants when swapdir is "spot"
		// and to their "_f" variants when it is "fwd". Any other operate or swapdir leaves the
		// code unchanged.
		String operate = tarBill.getString("operate");
		if ("spot".equals(tarBill.get("swapdir"))) {
			if (BizOperateEnum.expiredey.getValue().equals(operate)) {
				tarBill.set("operate", BizOperateEnum.expiredey_n.getValue());
			} else if (BizOperateEnum.bdelivery.getValue().equals(operate)) {
				tarBill.set("operate", BizOperateEnum.bdelivery_n.getValue());
			} else if (BizOperateEnum.defer.getValue().equals(operate)) {
				tarBill.set("operate", BizOperateEnum.defer_n.getValue());
			} else if (BizOperateEnum.flat.getValue().equals(operate)) {
				tarBill.set("operate", BizOperateEnum.flat_n.getValue());
			} else if (BizOperateEnum.maudate.getValue().equals(operate)) {
				tarBill.set("operate", BizOperateEnum.maudate_n.getValue());
			}

		} else if ("fwd".equals(tarBill.get("swapdir"))) {
			if (BizOperateEnum.expiredey.getValue().equals(operate)) {
				tarBill.set("operate", BizOperateEnum.expiredey_f.getValue());
			} else if (BizOperateEnum.bdelivery.getValue().equals(operate)) {
				tarBill.set("operate", BizOperateEnum.bdelivery_f.getValue());
			} else if (BizOperateEnum.defer.getValue().equals(operate)) {
				tarBill.set("operate", BizOperateEnum.defer_f.getValue());
			} else if (BizOperateEnum.flat.getValue().equals(operate)) {
				tarBill.set("operate", BizOperateEnum.flat_f.getValue());
			} else if (BizOperateEnum.maudate.getValue().equals(operate)) {
				tarBill.set("operate", BizOperateEnum.maudate_f.getValue());
			}

		}
	}
      
}
