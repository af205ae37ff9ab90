/*
 * Drives a business bill form that is tied to a trade bill held in the "tradebill" field. It reads
 * that trade bill and the form's own fields, switches field visibility, and writes derived amounts
 * back into the same model. For profit and loss, setBaseInfo_PL(tradebill) first stores the
 * organisation's base currency in "basecurrency" and runs dealVoucherPl. It then passes any price
 * rule already queried to the two-argument overload, which reads "basecurrency" back and converts
 * "plamt" into base currency. Each currency conversion here follows the same rule: when the
 * currency is the first code of the returned quote, multiply by the buy price; otherwise divide by
 * the sell price at scale 10.
 */
package kd.tmc.tm.formplugin.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.enums.OptionsTradeTypeEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.enums.SwapTypeEnum;
import kd.tmc.tm.common.helper.BusinessBillHelper;
import kd.tmc.tm.common.helper.ForexHelper;

/**
 * Holds no instance fields, so every method works only from the form model, the linked trade bill
 * and service lookups.
 */
public class BizBillEdit extends AbstractTmcBillEdit {

	/**
	 * Needs "tradebill" and its "protecttype" to be set. The enum is looked up by the product
	 * type's number, not its id, and the entity it returns is the source entity type.
	 */
	protected String getSrcEntityType() {
		DynamicObject productType = ((DynamicObject) this.getModel().getValue("tradebill")).getDynamicObject("protecttype");
		String entityType = ProductTypeEnum.getEnumByValue(productType.getString("number")).getEntity();
		return entityType;
	}

	/**
	 * Sets "swapdir" to near or far from the current operation. When the operation counts as both
	 * near and far, the far check runs second and its values win. On the far leg the source
	 * business type is reversed: buy becomes sell, sell becomes buy, and any other value becomes
	 * "diff". Exactly one of "swapbiztype_src" and "biztype_src" ends up visible.
	 */
	protected void initSwapDir() {
		String operate = (String) this.getModel().getValue("operate");
		boolean isForexSwap = false;
		boolean isSwapFar = false;
		if (BusinessBillHelper.isSwapNear(operate)) {
			this.getModel().setValue("swapdir", "isnear");
			isForexSwap = true;
		}
		if (BusinessBillHelper.isSwapFar(operate)) {
			isSwapFar = true;
			this.getModel().setValue("swapdir", "isfar");
			isForexSwap = true;

			DynamicObject tradebill = (DynamicObject) this.getModel().getValue("tradebill");
			String biztype = tradebill.getString("biztype");
			if ("buy".equals(biztype)) {
				this.getModel().setValue("swapbiztype_src", "sell");
			} else if ("sell".equals(biztype)) {
				this.getModel().setValue("swapbiztype_src", "buy");
			} else {
				this.getModel().setValue("swapbiztype_src", "diff");
			}
		}

		// "swapdir" is only hidden here and is never made visible again, so a view where it is
		// already hidden stays that way.
		if (!isForexSwap) {
			this.getView().setVisible(false, "swapdir");
		}

		this.getView().setVisible(isSwapFar, "swapbiztype_src");
		this.getView().setVisible(!isSwapFar, "biztype_src");
	}

	/**
	 * True only when "pair" and "fxquote" are both non-empty and equal, which means the rates are
	 * quoted in the trade's own pair. The amount methods below then multiply by the rate instead
	 * of using its reciprocal.
	 */
	protected boolean isSameFx(DynamicObject tradebill) {
		String pair = tradebill.getString("pair");
		String fxquote = tradebill.getString("fxquote");
		if (!EmptyUtil.isAnyoneEmpty(pair, fxquote) && pair.equals(fxquote)) {
			return true;
		}
		return false;
	}

	/**
	 * Shows the three base-currency P&L fields only when a P&L currency is chosen and it differs
	 * from the organisation's base currency.
	 */
	protected void initControl_PL() {
		DynamicObject tradebill = (DynamicObject) this.getModel().getValue("tradebill");
		Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(tradebill.getDynamicObject("org").getLong("id"));
		Long localCurrencyId = result.get("baseCurrencyID");
		DynamicObject plCurrency = (DynamicObject) this.getModel().getValue("plcurrency");
		// The Long base currency id is unboxed here, so the ids are compared by value.
		boolean isShow = plCurrency != null && plCurrency.getLong("id") != localCurrencyId;
		this.getView().setVisible(isShow, "basefq", "baseexrate", "baseplamt");
	}

	/**
	 * Throws when the trade's organisation has no base currency. "basecurrency" must be set before
	 * the overload is called, because the overload reads it back from the model rather than taking
	 * it as an argument.
	 */
	protected void setBaseInfo_PL(DynamicObject tradebill) {
		Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(tradebill.getDynamicObject("org").getLong("id"));
		Long localCurrencyId = result.get("baseCurrencyID");
		if (EmptyUtil.isEmpty(localCurrencyId)) {
			throw new KDBizException(ResManager.loadKDString("请设置当前交易主体的核算组织本位币。", "BizBillEdit_2", "tmc-tm-formplugin", new Object[0]));
		}

		DynamicObject localCurrency = TmcDataServiceHelper.loadSingleFromCache(localCurrencyId, "bd_currency");
		this.getModel().setValue("basecurrency", localCurrency);

		// Returns the price rule only when the voucher panel applies and otherwise returns null.
		// Passing it on means the overload queries the rule only when it was not already fetched.
		DynamicObject priceRule = dealVoucherPl(tradebill, localCurrency);

		setBaseInfo_PL(tradebill, priceRule);
	}

	/**
	 * Returns without changes when "basecurrency" or "plcurrency" is empty. If the two currencies
	 * are equal, the base fields are cleared. Otherwise "plamt" is converted with a quote taken
	 * from the trade's price rule on "bizdate".
	 */
	protected void setBaseInfo_PL(DynamicObject tradebill, DynamicObject priceRule) {
		DynamicObject localCurrency = (DynamicObject) this.getModel().getValue("basecurrency");
		if (EmptyUtil.isEmpty(localCurrency)) {
			return;
		}
		Long localCurrencyId = localCurrency.getLong("id");
		DynamicObject plCurrency = (DynamicObject) this.getModel().getValue("plcurrency");
		if (EmptyUtil.isEmpty(plCurrency)) {
			return;
		}
		boolean isShow = plCurrency.getLong("id") != localCurrencyId;
		if (isShow) {
			// The pair is requested as base/P&L, but the quote that comes back may be in either
			// orientation, which is why the check below inspects its first code.
			String pair = localCurrency.getString("number") + "/" + plCurrency.getString("number");
			if (priceRule == null) {
				priceRule = queryPriceRule(tradebill);
			}
			Long fqId = priceRule.getLong("forexquote.id");
			Date bizdate = (Date) this.getModel().getValue("bizdate");
			ForexQuoteInfo fqInfo = MarketDataServiceHelper.getForexQuoteInfo(fqId, pair, bizdate, null);
			this.getModel().setValue("basefq", fqInfo.getFxquote());
			// 本币金额 与外币金额之间 计算标准 、买卖价 保持一致
			BigDecimal amt_pl = (BigDecimal) this.getModel().getValue("plamt");
			BigDecimal baseExrate;
			BigDecimal baseAmt;
			// For example, with P&L currency U and a returned quote "U/L" at buy price 7.1, a
			// plamt of 100 gives 710. If the quote is "L/U" with sell price 0.14, it gives 100 /
			// 0.14 = 714.2857142857.
			if (plCurrency.getString("number").equals(fqInfo.getFxquote().split("/")[0])) {
				baseExrate = fqInfo.getBuyPrice();
				baseAmt = amt_pl.multiply(baseExrate);
			} else {
				baseExrate = fqInfo.getSellPrice();
				baseAmt = amt_pl.divide(baseExrate, 10, RoundingMode.HALF_UP);
			}
			// The rate and base amount go through the helper, while "basefq" above is written with
			// a plain setValue.
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "baseexrate", baseExrate);
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "baseplamt", baseAmt);
		} else {
			// When the P&L currency is the base currency, no conversion is needed, so the base
			// fields are reset to empty and zero.
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "basefq", "");
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "baseexrate", BigDecimal.ZERO);
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "baseplamt", BigDecimal.ZERO);
		}
	}

	/**
	 * When the panel applies, queries the price rule, sets the panel flag and computes the voucher
	 * P&L. Otherwise it clears the flag and resets the five voucher fields. Each field is
	 * rewritten only when it holds a value, so fields that are already empty are left untouched.
	 */
	protected DynamicObject dealVoucherPl(DynamicObject tradebill, DynamicObject localCurrency) {
		DynamicObject priceRule = null;
		if (isShowVoucherPlPanel(tradebill, localCurrency.getLong("id"))) {
			priceRule = queryPriceRule(tradebill);
			this.getModel().setValue("show_voucher_pl_panel", Boolean.TRUE);
			setVoucherPl(tradebill, priceRule, localCurrency);
		} else {
			this.getModel().setValue("show_voucher_pl_panel", Boolean.FALSE);
			if (EmptyUtil.isNoEmpty(this.getModel().getValue("buy_local_fq"))) {
				TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buy_local_fq", "");
			}
			if (EmptyUtil.isNoEmpty(this.getModel().getValue("buy_local_exrate"))) {
				TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buy_local_exrate", BigDecimal.ZERO);
			}
			if (EmptyUtil.isNoEmpty(this.getModel().getValue("sell_local_fq"))) {
				TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "sell_local_fq", "");
			}
			if (EmptyUtil.isNoEmpty(this.getModel().getValue("sell_local_exrate"))) {
				TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "sell_local_exrate", BigDecimal.ZERO);
			}
			if (EmptyUtil.isNoEmpty(this.getModel().getValue("voucher_pl"))) {
				TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "voucher_pl", BigDecimal.ZERO);
			}
		}
		return priceRule;
	}

	/**
	 * Throws a business exception naming the trade number when the trade has no price rule.
	 * Otherwise it reads the one md_pricerule row by id, and only its forex quote id and issue
	 * time are selected.
	 */
	protected DynamicObject queryPriceRule(DynamicObject tradebill) {
		if (tradebill.getDynamicObject("pricerule") == null) {
			throw new KDBizException(ResManager.loadKDString("交易%s未设置定价规则，请检查。", "BizBillEdit_3", "tmc-tm-formplugin", new Object[] { tradebill.getString("number") }));
		}

		return QueryServiceHelper.queryOne("md_pricerule", "forexquote.id,forexquote.issuetime", new QFilter[] { new QFilter("id", "=", tradebill.getDynamicObject("pricerule").getLong("id")) });
	}

	/**
	 * False unless the trade has "protecttype" and the form entity has "exratecalmtd". Both
	 * branches also need buy and sell currencies that are set and that both differ from the base
	 * currency.
	 */
	protected boolean isShowVoucherPlPanel(DynamicObject tradebill, Long localCurrencyId) {
		if (tradebill.containsProperty("protecttype") && this.getModel().getDataEntity().containsProperty("exratecalmtd")) {
			DynamicObject protectType = tradebill.getDynamicObject("protecttype");
			String protectId = protectType.getString("id");
			// In the swap branch, the panel needs a currency-type swap, at least two detail rows,
			// and an interest or capital payment operation.
			if (ProductTypeEnum.SWAP.getId().equals(protectId)) { // 利率互换
				DynamicObject buyCurrency = tradebill.getDynamicObject("currency");
				DynamicObject sellCurrency = tradebill.getDynamicObject("reccurrency");
				if (EmptyUtil.isAnyoneEmpty(buyCurrency, sellCurrency)) {
					return false;
				}

				long buyCurrencyId = buyCurrency.getLong("id");
				long sellCurrencyId = sellCurrency.getLong("id");
				String op = (String) this.getModel().getValue("operate");
				String swapType = tradebill.getString("rateswaptype");
				DynamicObjectCollection entrydetail = this.getModel().getEntryEntity("entrydetail");
				// Fewer than two detail rows means no second leg exists to convert, so the panel
				// is not shown.
				if (entrydetail.size() < 2) {
					return false;
				}
				return 	SwapTypeEnum.currency.getValue().equals(swapType) && 
						buyCurrencyId != localCurrencyId &&
						sellCurrencyId != localCurrencyId && 
						(BizOperateEnum.interestpay.getValue().equals(op) ||
						 BizOperateEnum.capitalpay.getValue().equals(op));
			} else {
				// The forex branch reads "sellcurrency" where the swap branch reads "reccurrency".
				// It also requires a spot, forward, swap or option product, deliverable
				// settlement, and an expiry, exercise or delivery operation.
				DynamicObject buyCurrency = tradebill.getDynamicObject("currency");
				DynamicObject sellCurrency = tradebill.getDynamicObject("sellcurrency");
				if (EmptyUtil.isAnyoneEmpty(buyCurrency, sellCurrency)) {
					return false;
				}
				long buyCurrencyId = buyCurrency.getLong("id");
				long sellCurrencyId = sellCurrency.getLong("id");
				String op = (String) this.getModel().getValue("operate");
				return	(ProductTypeEnum.FOREXSPOT.getId().equals(protectId) ||
						ProductTypeEnum.FOREXFORWARD.getId().equals(protectId) ||
						ProductTypeEnum.FOREXSWAPS.getId().equals(protectId) ||
						ProductTypeEnum.FOREXOPTION.getId().equals(protectId) ) && 
						buyCurrencyId != localCurrencyId &&
						sellCurrencyId != localCurrencyId &&
						DeliveryWayEnum.deliverable.getValue().equals(tradebill.getString("deliveryway")) && 
						(BizOperateEnum.expiredey.getValue().equals(op) || 
					     BizOperateEnum.expiredey_n.getValue().equals(op) || 
					     BizOperateEnum.expiredey_f.getValue().equals(op) ||
					     BizOperateEnum.exercise.getValue().equals(op) ||
					     BizOperateEnum.bdelivery.getValue().equals(op) ||
					     BizOperateEnum.bdelivery_n.getValue().equals(op) ||
					     BizOperateEnum.bdelivery_f.getValue().equals(op));
			}
		}
		return false;
	}

	// 买入、卖出金额分别折算本位币，差额即汇兑损益
	private void setVoucherPl(DynamicObject tradebill, DynamicObject priceRule, DynamicObject localCurrency) {
		BigDecimal buyAmt;
		BigDecimal sellAmt;
		DynamicObject buyCurrency;
		DynamicObject sellCurrency;
		DynamicObject protectType = tradebill.getDynamicObject("protecttype");
		String protectId = protectType.getString("id");
		// 互换：收取币种为买入，支付币种为卖出
		if (ProductTypeEnum.SWAP.getId().equals(protectId)) {
			buyAmt = (BigDecimal) this.getModel().getValue("bizamt2");
			sellAmt = (BigDecimal) this.getModel().getValue("bizamt1");
			buyCurrency = tradebill.getDynamicObject("reccurrency");
			sellCurrency = tradebill.getDynamicObject("currency");
		} else {
			// When flag is true, "currency" and bizamt1 are the bought side; when false, the two
			// sides are swapped.
			boolean flag = true;
			String op = (String) this.getModel().getValue("operate");
			String tradeType = tradebill.getString("tradetype");
			String dir = tradebill.getString("tradedirect");
			if (ProductTypeEnum.FOREXOPTION.getId().equals(protectId)) {
				// An option counts as reversed when a call is sold or a put is bought.
				if (OptionsTradeTypeEnum.call.getValue().equals(tradeType) && TradeDirectionEnum.sell.getValue().equals(dir)
						|| OptionsTradeTypeEnum.put.getValue().equals(tradeType) && TradeDirectionEnum.buy.getValue().equals(dir)) {
					flag = false;
				}
			} else {
				// For other products, a sell trade is reversed on operations without "_f", and a
				// buy trade is reversed on operations containing "_f" after their first character.
				// For example, a buy trade with "bdelivery_f" gives flag false. An operation that
				// starts with "_f" matches neither test.
				if ((op.indexOf("_f") < 0 && "sell".equals(dir)) || (op.indexOf("_f") > 0 && "buy".equals(dir))) {
					flag = false;
				}
			}

			if (flag) {// 正向：看交易， 反向： 看到期或者交割
				buyAmt = (BigDecimal) this.getModel().getValue("bizamt1");
				sellAmt = (BigDecimal) this.getModel().getValue("bizamt2");
				buyCurrency = tradebill.getDynamicObject("currency");
				sellCurrency = tradebill.getDynamicObject("sellcurrency");
			} else {
				buyAmt = (BigDecimal) this.getModel().getValue("bizamt2");
				sellAmt = (BigDecimal) this.getModel().getValue("bizamt1");
				buyCurrency = tradebill.getDynamicObject("sellcurrency");
				sellCurrency = tradebill.getDynamicObject("currency");
			}
		}

		// Both amounts are rounded half-up to their own currency's amount precision before they
		// are converted, so the voucher P&L is based on the amounts as they would be posted.
		int buyAmtPrecision = buyCurrency.getInt("amtprecision");
		buyAmt = buyAmt.setScale(buyAmtPrecision, RoundingMode.HALF_UP);
		int sellAmtPrecision = sellCurrency.getInt("amtprecision");
		sellAmt = sellAmt.setScale(sellAmtPrecision, RoundingMode.HALF_UP);
		String buyCurrencyNumber = buyCurrency.getString("number");
		String sellCurrencyNumber = sellCurrency.getString("number");

		Date bizDate = (Date) this.getModel().getValue("bizdate");
		// Each side gets its own quote against the base currency from the same quote source and on
		// the same business date. The orientation of each quote is checked separately.
		ForexQuoteInfo buyCurFqInfo = MarketDataServiceHelper.getForexQuoteInfo(priceRule.getLong("forexquote.id"),
				buyCurrencyNumber + "/" + localCurrency.getString("number"), bizDate, null);
		String buyCurFxQuote = buyCurFqInfo.getFxquote();
		BigDecimal buyExRate;
		BigDecimal buyExAmt;
		if (buyCurrencyNumber.equals(buyCurFxQuote.split("/")[0])) {
			buyExRate = buyCurFqInfo.getBuyPrice();
			buyExAmt = buyAmt.multiply(buyExRate);
		} else {
			buyExRate = buyCurFqInfo.getSellPrice();
			buyExAmt = buyAmt.divide(buyExRate, 10, RoundingMode.HALF_UP);
		}

		ForexQuoteInfo sellCurFqInfo = MarketDataServiceHelper.getForexQuoteInfo(priceRule.getLong("forexquote.id"),
				sellCurrencyNumber + "/" + localCurrency.getString("number"), bizDate, null);
		String sellCurFxQuote = sellCurFqInfo.getFxquote();
		BigDecimal sellExRate;
		BigDecimal sellExAmt;
		if (sellCurrencyNumber.equals(sellCurFxQuote.split("/")[0])) {
			sellExRate = sellCurFqInfo.getBuyPrice();
			sellExAmt = sellAmt.multiply(sellExRate);
		} else {
			sellExRate = sellCurFqInfo.getSellPrice();
			sellExAmt = sellAmt.divide(sellExRate, 10, RoundingMode.HALF_UP);
		}

		// The quote names go through a plain setValue, while the rates go through the helper.
		this.getModel().setValue("buy_local_fq", buyCurFxQuote);
		TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buy_local_exrate", buyExRate);
		this.getModel().setValue("sell_local_fq", sellCurFxQuote);
		TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "sell_local_exrate", sellExRate);
		// The bought side's base-currency value minus the sold side's. For example, 710.00 bought
		// against 700.00 sold gives 10.00, and a negative result means a loss.
		this.getModel().setValue("voucher_pl", buyExAmt.subtract(sellExAmt));
	}

	/**
	 * Recomputes the base amount from the "basefq" and "baseexrate" already stored on the form,
	 * without fetching a new quote. Returns null when any of the four inputs is empty. The
	 * direction rule is the same as in setBaseInfo_PL.
	 */
	protected BigDecimal calBaseAmt_PL() {
		BigDecimal baseExrate = (BigDecimal) this.getModel().getValue("baseexrate");
		String baseFq = (String) this.getModel().getValue("basefq");
		DynamicObject plCurrency = (DynamicObject) this.getModel().getValue("plcurrency");
		BigDecimal amt_pl = (BigDecimal) this.getModel().getValue("plamt");
		if (EmptyUtil.isAnyoneEmpty(plCurrency, baseFq, amt_pl, baseExrate)) {
			return null;
		}
		BigDecimal baseAmt;
		if (plCurrency.getString("number").equals(baseFq.split("/")[0])) {
			baseAmt = amt_pl.multiply(baseExrate);
		} else {
			baseAmt = amt_pl.divide(baseExrate, 10, RoundingMode.HALF_UP);
		}
		return baseAmt;
	}

	/**
	 * Uses the end of the delivery range when "isdaterange" is ticked, and the single delivery
	 * date otherwise. The flag is unboxed, so it must not be null.
	 */
	protected Date getDeyDate_ForexFwd() {
		Date deliveryDate;
		if ((Boolean)this.getModel().getValue("isdaterange")) {
			deliveryDate = (Date)this.getModel().getValue("deydate_end");
		} else {
			deliveryDate = (Date)this.getModel().getValue("deliverydate");
		}

		return deliveryDate;
	}

	/**
	 * Falls back to the source start date when the source end date is empty.
	 */
	protected Date getDeyDateSrc_ForexFwd() {
		Date deliveryDate = (Date)this.getModel().getValue("enddate_src");
		if (EmptyUtil.isEmpty(deliveryDate)) {
			deliveryDate = (Date)this.getModel().getValue("date_src");
		}
		return deliveryDate;
	}

	/**
	 * With the same pair, the result is (A − B) × bizamt1. For example, A = 7.2, B = 7.1 and
	 * amount 1000 give 100. Otherwise the rates are inverted: A = 0.5 and B = 0.4 give (2 − 2.5) ×
	 * 1000 = −500, and the result is 0 if either rate is empty. A sell direction negates the
	 * result.
	 */
	protected BigDecimal calAmt_PL(BigDecimal exrateA, BigDecimal exrateB) {
		DynamicObject tradebill = (DynamicObject) this.getModel().getValue("tradebill");
		BigDecimal amt = (BigDecimal) this.getModel().getValue("bizamt1");
		BigDecimal amt_pl;
		if (isSameFx(tradebill)) {
			amt_pl = exrateA.subtract(exrateB).multiply(amt);
		} else {
			if (EmptyUtil.isAnyoneEmpty(exrateA, exrateB)) {
				amt_pl = BigDecimal.ZERO;
			} else {
				amt_pl = BigDecimal.ONE.divide(exrateA, 10, RoundingMode.HALF_UP).subtract(BigDecimal.ONE.divide(exrateB, 10, RoundingMode.HALF_UP)).multiply(amt);
			}
		}
		if (TradeDirectionEnum.sell.getValue().equals(tradebill.getString("tradedirect"))) {
			amt_pl = amt_pl.negate();
		}
		return amt_pl;
	}

	/**
	 * Returns plAmt unchanged when the P&L currency is the trade's sell currency. Otherwise it
	 * converts plAmt with the trade's own quote on "bizdate", and the result is zero when no quote
	 * is found.
	 */
	protected BigDecimal dealPlAmt_PlCurrencyNotSrc(BigDecimal plAmt) {
		DynamicObject tradebill = (DynamicObject) this.getModel().getValue("tradebill");
		DynamicObject plCurrency = getPlCurrency();
		if (plCurrency.getLong("id") != tradebill.getDynamicObject("sellcurrency").getLong("id")) {
			Date bizdate = (Date) this.getModel().getValue("bizdate");
			ForexQuoteInfo info = BusinessBillHelper.getForexQuoteInfo(tradebill, bizdate, null);
			if (EmptyUtil.isEmpty(info)) {
				plAmt = BigDecimal.ZERO;
			} else {
				// The direction is decided from the trade's "fxquote" field, not from the returned
				// quote.
				if (tradebill.getDynamicObject("sellcurrency").getString("number").equals(tradebill.getString("fxquote").split("/")[0])) {
					plAmt = plAmt.multiply(info.getBuyPrice());
				} else {
					plAmt = plAmt.divide(info.getSellPrice(), 10, RoundingMode.HALF_UP);
				}
			}
		}
		return plAmt;
	}

	/**
	 * Falls back to the default P&L currency derived from the form entity when none is chosen.
	 */
	protected DynamicObject getPlCurrency() {
		DynamicObject plCurrency = (DynamicObject) this.getModel().getValue("plcurrency");
		if (EmptyUtil.isEmpty(plCurrency)) {
			plCurrency = ForexHelper.getDefaultPlCurrency(this.getModel().getDataEntity());
		}
		return plCurrency;
	}

	/**
	 * Works like calAmt_PL but uses the first detail row's amount. When the P&L currency is the
	 * trade's "currency", the result is re-expressed in that currency. For example, with the same
	 * pair, A = 7.2, B = 7.1 and amount 1000, the 100 becomes 100 / 7.2 = 13.8888888889.
	 */
	protected BigDecimal calPlAmtWithPlCurrency(BigDecimal exrateA, BigDecimal exrateB) {
		DynamicObject tradebill = (DynamicObject) this.getModel().getValue("tradebill");
		DynamicObject plCurrency = getPlCurrency();
		BigDecimal bizAmt1 = (BigDecimal) this.getModel().getValue("bizamt_detail", 0);
		BigDecimal plAmt;
		if (isSameFx(tradebill)) {
			plAmt = exrateA.subtract(exrateB).multiply(bizAmt1);
			if (plCurrency.getLong("id") == tradebill.getDynamicObject("currency").getLong("id")) {
				// A zero rate A would make the division fail, so the result is forced to zero
				// instead.
				if (exrateA.compareTo(BigDecimal.ZERO) == 0) {
					plAmt = BigDecimal.ZERO;
				} else {
					plAmt = plAmt.divide(exrateA, 10, RoundingMode.HALF_UP);
				}
			}
		} else {
			if (EmptyUtil.isAnyoneEmpty(exrateA, exrateB)) {
				plAmt = BigDecimal.ZERO;
			} else {
				plAmt = BigDecimal.ONE.divide(exrateA, 10, RoundingMode.HALF_UP).subtract(BigDecimal.ONE.divide(exrateB, 10, RoundingMode.HALF_UP)).multiply(bizAmt1);
			}
			// With inverted rates, the result is in the other currency, so multiplying by A moves
			// it into "currency".
			if (plCurrency.getLong("id") == tradebill.getDynamicObject("currency").getLong("id")) {
				plAmt = plAmt.multiply(exrateA);
			}
		}
		if (TradeDirectionEnum.sell.getValue().equals(tradebill.getString("tradedirect"))) {
			plAmt = plAmt.negate();
		}
		return plAmt;
	}

	/**
	 * Rebuilds the lifecycle entry as a single card for the original contract. The card is filled
	 * from the trade bill's end date, currencies and amounts, and the trade's business record id
	 * is stored on both the card and the header.
	 */
	protected void initBizEntry_RateSwap(DynamicObject tradebill) {
		DynamicObjectCollection lifeCycleCards = this.getModel().getEntryEntity("entrybiz");
		lifeCycleCards.clear();
		DynamicObject lifeCycleCard = lifeCycleCards.addNew();
		lifeCycleCard.set("title_biz", ResManager.loadKDString("原合约", "BizBillEdit_0", "tmc-tm-formplugin", new Object[0]));
		lifeCycleCard.set("date_biz", tradebill.getDate("adjustedenddate"));
		lifeCycleCard.set("currency_biz", tradebill.get("currency"));
		lifeCycleCard.set("restamt_biz", tradebill.get("amount"));
		lifeCycleCard.set("reccurrency_biz", tradebill.get("reccurrency"));
		lifeCycleCard.set("recamt_biz", tradebill.get("recamount"));
		// Looks up the tm_bizrecord row whose tradebillid is this trade and reads only its id.
		DynamicObject bizRecord = TmcDataServiceHelper.loadSingle("tm_bizrecord", "id", new QFilter[] { new QFilter("tradebillid", "=", tradebill.getLong("id")) });
		lifeCycleCard.set("record_biz", bizRecord.getLong("id"));
		this.getModel().setValue("bizrecordid", bizRecord.getLong("id"));
	}

	/**
	 * The start date is always inclusive, and the end date is exclusive only when isRightOpen is
	 * set. For example, when bizDate equals endDate, the result is false if right-open and true
	 * otherwise.
	 */
	protected boolean isBetween(Date bizDate, Date startDate, Date endDate, boolean isRightOpen) {
		return bizDate.compareTo(startDate) >= 0 && (isRightOpen && bizDate.compareTo(endDate) < 0 || !isRightOpen && bizDate.compareTo(endDate) <= 0);
	}

	/**
	 * Returns the source entity number of the conversion that opened this form, or null when no
	 * conversion result is cached.
	 */
	protected String geConvertSrcEntityType() {
		ConvertOperationResult convertResult = getConvertResult();
		if (convertResult != null) {
			return convertResult.getSourceEntityNumber();
		}
		return null;
	}
	
	/**
	 * Reads the JSON stored under "ConvertOperationResult" in the parent page's cache and
	 * deserializes it. Returns null when that entry is empty. A parent page id that resolves to a
	 * view is required.
	 */
	protected ConvertOperationResult getConvertResult() {
		IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
		IPageCache pageCache = parentView.getService(IPageCache.class);
		String convertResultJson = pageCache.get("ConvertOperationResult");
		if (EmptyUtil.isNoEmpty(convertResultJson)) {
			return SerializationUtils.fromJsonString(convertResultJson, ConvertOperationResult.class);
		}
		return null;
	}

	// 即期表-汇率变更
	protected void spotRateChange() {
		// The remaining amount is always converted at the original rate "exrate_src". The
		// transacted amount switches to "spotrate_dey" for the delivery, deferral and
		// maturity-date operations listed below.
		DynamicObject tradebill = (DynamicObject) this.getModel().getValue("tradebill");
		BigDecimal exRateSrc = (BigDecimal) this.getModel().getValue("exrate_src");
		BigDecimal exRate = exRateSrc;
		// 交割、延期、到期日调整时取交割即期汇率
		String op = (String) this.getModel().getValue("operate");
		if (BizOperateEnum.bdelivery.getValue().equals(op) || BizOperateEnum.bdelivery_f.getValue().equals(op) || BizOperateEnum.bdelivery_n.getValue().equals(op)
				|| BizOperateEnum.defer.getValue().equals(op) || BizOperateEnum.maudate.getValue().equals(op)
				|| BizOperateEnum.defer_f.getValue().equals(op) || BizOperateEnum.maudate_f.getValue().equals(op)
				|| BizOperateEnum.defer_n.getValue().equals(op) || BizOperateEnum.maudate_n.getValue().equals(op)) {
			exRate = (BigDecimal) this.getModel().getValue("spotrate_dey");
		}
		BigDecimal restAmtSrc1 = (BigDecimal) this.getModel().getValue("restamt_src");
		BigDecimal bizAmt1 = (BigDecimal) this.getModel().getValue("bizamt_detail", 0);
		// The remaining amount is the source remaining amount minus the amount entered in detail
		// row 0.
		BigDecimal restAmt1 = restAmtSrc1.subtract(bizAmt1);
		BigDecimal bizAmt2;
		BigDecimal restAmt2;
		// For example, with restamt_src 1000, a row-0 amount of 400, a delivery rate of 7.0 and an
		// original rate of 6.9, the same pair gives bizAmt2 = 2800 and restAmt2 = 600 × 6.9 =
		// 4140. Otherwise the amounts are divided by the rates, and an empty rate gives zero.
		if (isSameFx(tradebill)) {
			bizAmt2 = bizAmt1.multiply(exRate);
			restAmt2 = restAmt1.multiply(exRateSrc);
		} else {
			if (EmptyUtil.isEmpty(exRate)) {
				bizAmt2 = BigDecimal.ZERO;
			} else {
				bizAmt2 = bizAmt1.divide(exRate, 10, RoundingMode.HALF_UP);
			}

			if (EmptyUtil.isEmpty(exRateSrc)) {
				restAmt2 = BigDecimal.ZERO;
			} else {
				restAmt2 = restAmt1.divide(exRateSrc, 10, RoundingMode.HALF_UP);
			}
		}
		// Row 1 holds the counter-currency leg. Its amount is written through the helper, and the
		// detail grid is then refreshed to show it.
		TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "bizamt_detail", bizAmt2, 1);
		this.getView().updateView("entrydetail");
		this.getModel().setValue("restamt_detail", restAmt2, 1);
		// The header "bizamt2" and "restamt2" mirror row 1 so that header and detail stay in step.
		this.getModel().setValue("bizamt2", bizAmt2);
		this.getModel().setValue("restamt2", restAmt2);
	}

}
