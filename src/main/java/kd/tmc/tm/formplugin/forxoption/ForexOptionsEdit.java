/*
 * Drives the edit form of a forex option trade bill, keeping the header fields and a two-row
 * buy/sell entry (entry_bs) in step. The pair button opens a currency list, and closedCallBack
 * writes the chosen currencies and then the pair. The pair change rebuilds entry_bs and refreshes
 * the quote, exchange rate and biztype. Entry row 0 mirrors currency, amount and buymarket, and
 * row 1 mirrors sellcurrency, sellamount and sellmarket. Editing one row's amount converts it
 * through the exchange rate into the other row and copies both back to the header.
 */
package kd.tmc.tm.formplugin.forxoption;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.common.enums.CombReqNoteEnum;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.helper.ForexHelper;
import kd.tmc.tm.common.helper.ForexOptionsHelper;
import kd.tmc.tm.formplugin.trade.AbstractTradeBillEdit;

/**
 * 外汇期权
 */
public class ForexOptionsEdit extends AbstractTradeBillEdit implements BeforeF7SelectListener, ClickListener {
	
	/**
	 * Routes the pair field's button click to click, and the F7 pickers of settlecurrency and
	 * market_bs to beforeF7Select for list filtering.
	 */
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TextEdit pair = this.getView().getControl("pair");
        pair.addButtonClickListener(this);

		BasedataEdit settleCurrency = this.getView().getControl("settlecurrency");
		settleCurrency.addBeforeF7SelectListener(this);

		BasedataEdit market = this.getView().getControl("market_bs");
		market.addBeforeF7SelectListener(this);
	}
	
	/**
	 * Builds entry_bs from the header before binding, so a loaded bill shows its two rows.
	 */
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		this.buildEntryBS();
	}
	
	/**
	 * When sellamount is empty, row 1 is derived from row 0's amount through the current exchange
	 * rate.
	 */
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.setSettleCurrencyMustInput();
		if (EmptyUtil.isEmpty(this.getModel().getValue("sellamount"))) {
			this.calAmountBS(0);
		}
	}
	
	/**
	 * A copied bill gets its biztype recomputed from its own pair, direction and type.
	 */
	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		this.setBiztype();
	}
	
	/**
	 * Only the first entry of the change set is read; rowIndex matters only for entry fields such
	 * as amount_bs and market_bs.
	 */
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		String propName = args.getProperty().getName();
		int rowIndex = args.getChangeSet()[0].getRowIndex();
		Object newValue = args.getChangeSet()[0].getNewValue();
		
		switch (propName) {
		// For non-deliverable options the settlement currency is forced to the sell currency.
		case "deliveryway":
			setSettleCurrencyMustInput();
			if (DeliveryWayEnum.non_deliverable.getValue().equals(this.getModel().getValue("deliveryway"))) {
				this.getModel().setValue("settlecurrency", this.getModel().getValue("sellcurrency"));
			}
			break;
		case "pair":
			// When the bill has a sourcebillid, a pair change flips tradetype between call and
			// put. The flip is written without a change event, so the tradetype case below does
			// not also run.
			if (EmptyUtil.isNoEmpty(this.getModel().getValue("sourcebillid"))) {
				if ("call".equals(this.getModel().getValue("tradetype"))) {
					TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "tradetype", "put");
				} else if ("put".equals(this.getModel().getValue("tradetype"))) {
					TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "tradetype", "call");
				}
			}
			this.clearAmountBS();
			if (DeliveryWayEnum.non_deliverable.getValue().equals(this.getModel().getValue("deliveryway"))) {
				this.getModel().setValue("settlecurrency", this.getModel().getValue("sellcurrency"));
			} else {
				// A deliverable bill loses its settlement currency because the settlecurrency
				// picker only offers the pair's own currencies.
				this.getModel().setValue("settlecurrency", null);
			}
			this.dealForexQuoteInfo();
			this.buildEntryBS();
			this.setBiztype();
			// buildEntryBS clears the dirty flag, so it is set back to true here to mark the edit.
			this.getModel().setDataChanged(true);
			break;
		case "tradetype":
		case "tradedirect":
			this.dealForexQuoteInfo();
			buildEntryBS();
			setBiztype();
			this.getModel().setDataChanged(true);
			break;
		// These fields affect only the quote lookup, so only fxquote and exchangerate are
		// refreshed.
		case "pricerule":
		case "bizdate":
		case "settledate":
		case "adjustsettledate":
			dealForexQuoteInfo();
			break;
		case "sellcurrency":
			this.setPremiumCurrency();
			break;
		// A new premium currency invalidates the premium amount and the paying bank account, so
		// both are reset.
		case "premiumcurrency":
			this.getModel().setValue("premium", BigDecimal.ZERO);
			this.getModel().setValue("paybankacct", null);
			break;
		case "currency_bs":
			this.clearAmountBS();
			break;
		case "amount_bs":
			this.calAmountBS(rowIndex);
			break;
		// Row 0 is the buymarket row and row 1 the sellmarket row, matching the layout in
		// buildEntryBS.
		case "market_bs":
			if (rowIndex == 0) {
				this.getModel().setValue("buymarket", newValue);
			} else {
				this.getModel().setValue("sellmarket", newValue);
			}
			break;
		// A new rate recomputes row 1 from row 0's amount.
		case "exchangerate":
			this.calAmountBS(0);
			break;
		case "amount":
			this.getModel().setValue("bizrestamt", newValue);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Deliverable makes settlecurrency optional and non-deliverable makes it mandatory; any other
	 * or empty value leaves the current setting alone.
	 */
	private void setSettleCurrencyMustInput() {
		String deliveryWay = (String) this.getModel().getValue("deliveryway");
		if (DeliveryWayEnum.deliverable.getValue().equals(deliveryWay)) {
			TmcViewInputHelper.registerMustInput(this.getView(), false, "settlecurrency");
		} else if (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)) {
			TmcViewInputHelper.registerMustInput(this.getView(), true, "settlecurrency");
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String key = evt.getProperty().getName();
		switch (key) {
		case "settlecurrency":
			this.setSettleCurrencyFilter(evt);
			break;
		case "market_bs":
			this.setMarketFilter(evt);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Limits the settlement currencies to those whose number appears in the pair; for "USD/CNY"
	 * the filter is number in [USD, CNY]. An empty pair string triggers the must-input check on
	 * pair and cancels the picker.
	 */
	private void setSettleCurrencyFilter(BeforeF7SelectEvent evt) {
		String currencyPair = (String) this.getModel().getValue("pair");
		if ("".equals(currencyPair)) {
			TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "pair");
			evt.setCancel(true);
		} else {
			List<String> pairs = Arrays.asList(currencyPair.split("/"));
			QFilter qFilter = new QFilter("number", "in", pairs);
			ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
	}
	
	/**
	 * Shows only markets whose currency matches currency_bs; with no currency read, the list is
	 * left unfiltered.
	 */
	private void setMarketFilter(BeforeF7SelectEvent evt) {
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency_bs");
		if (EmptyUtil.isNoEmpty(currency)) {
			QFilter qFilter = new QFilter("currency.id", "=", currency.getPkValue());
			ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
	}
	
	/**
	 * Missing price rule, pair or settle date clears fxquote and zeroes the rate. A price rule
	 * without a forex quote only shows an error and keeps the old values. Otherwise the quote for
	 * the biz and settle dates gives fxquote, the quoted pair. The rate is the sell price when
	 * fxquote equals pair and callAndBuyORPutAndsell holds, or when they differ and
	 * callAndSellORPutAndBuy holds; every other case takes the buy price. With direction or type
	 * empty, the rate is left unchanged.
	 */
	private void dealForexQuoteInfo() {
		DynamicObject priceRule = (DynamicObject) this.getModel().getValue("pricerule");
		String pair = (String) this.getModel().getValue("pair");
		Date settleDate = (Date) this.getModel().getValue("settledate");
		if (EmptyUtil.isAnyoneEmpty(priceRule, pair, settleDate)) {
			this.getModel().setValue("fxquote", null);
			this.getModel().setValue("exchangerate", BigDecimal.ZERO);
		} else {
			if (EmptyUtil.isEmpty(priceRule.getDynamicObject("forexquote"))) {
				this.getView().showErrorNotification(ResManager.loadKDString("该定价规则没有设置外汇报价。", 
						"PriceRuleWithoutFX", "tmc-tm-formplugin"));
				return;
			}
			Date bizdate = (Date) this.getModel().getValue("bizdate");
			Long fqId = priceRule.getDynamicObject("forexquote").getLong("id");
			ForexQuoteInfo info = MarketDataServiceHelper.getForexQuoteInfo(fqId, pair, bizdate, settleDate);
			String forexQuote = info.getFxquote();
			
			this.getModel().setValue("fxquote", forexQuote);
			String dir = (String) this.getModel().getValue("tradedirect");
			String tradeType = (String) this.getModel().getValue("tradetype");
			
			if (!EmptyUtil.isAnyoneEmpty(dir, tradeType)) {
				BigDecimal exRate;
				if (pair.equals(forexQuote) && ForexOptionsHelper.callAndBuyORPutAndsell(dir, tradeType) 
						|| !pair.equals(forexQuote) && ForexOptionsHelper.callAndSellORPutAndBuy(dir, tradeType)) {
					exRate = info.getSellPrice();
				} else {
					exRate = info.getBuyPrice();
				}
				this.getModel().setValue("exchangerate", exRate);
			}
		}
	}
	
	/**
	 * Needs org to be set. The org's enabled tbd_excurrency record supplies the set of base
	 * currency numbers. If both pair currencies are base, biztype becomes "" with an error. A base
	 * first currency with callAndBuyORPutAndsell, or a base second currency with
	 * callAndSellORPutAndBuy, gives "sell". The mirrored combinations give "buy", and no base
	 * currency gives "diff". Example: base {CNY}, pair "USD/CNY" and callAndBuyORPutAndsell true
	 * means the sell branch fails and the buy branch matches on CNY.
	 */
	private void setBiztype() {
		String dir = (String) this.getModel().getValue("tradedirect");
		String pair = (String) this.getModel().getValue("pair");
		String tradeType = (String) this.getModel().getValue("tradetype");
		if (EmptyUtil.isAnyoneEmpty(dir, pair, tradeType)) {
			this.getModel().setValue("biztype", null);
			return;
		}
		

		Long orgId = ((DynamicObject)this.getModel().getValue("org")).getLong("id");
		QFilter filter_org = new QFilter("org", "=", orgId);
		QFilter filter_enable = new QFilter("enable", "=", '1');
		DynamicObject exCurrencyConfig = TmcDataServiceHelper.loadSingle("tbd_excurrency",
				"excurrency", new QFilter[]{filter_org,filter_enable});
		
		if(EmptyUtil.isEmpty(exCurrencyConfig)) {
			this.getView().showErrorNotification(ResManager.loadKDString("当前组织没有配置外汇交易本位币，无法获取业务类型。", "OrgWithoutExCurrencyConfig", "tmc-tm-formplugin"));
			return;
		}

		
		DynamicObjectCollection exCurrencyCol = exCurrencyConfig.getDynamicObjectCollection("excurrency");
		Set<String> numberSet = exCurrencyCol.stream().map(s->s.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toSet());
		String[] split = pair.split("/");
		if( numberSet.contains(split[0]) && numberSet.contains(split[1])) {
			this.getModel().setValue("biztype", "");
			this.getView().showErrorNotification(ResManager.loadKDString("货币对选择错误（选择的两币种均为外汇交易本位币），请重新选择。","ForexBsInfoEdit_0","tmc-tm-formplugin"));
			return;
		}
		if (numberSet.contains(split[0]) && ForexOptionsHelper.callAndBuyORPutAndsell(dir, tradeType) 
				|| numberSet.contains(split[1]) && ForexOptionsHelper.callAndSellORPutAndBuy(dir, tradeType)) {
			this.getModel().setValue("biztype", "sell");
		} else if (numberSet.contains(split[0]) && ForexOptionsHelper.callAndSellORPutAndBuy(dir, tradeType)
				|| numberSet.contains(split[1]) && ForexOptionsHelper.callAndBuyORPutAndsell(dir, tradeType)) {
			this.getModel().setValue("biztype", "buy");
		} else {
			this.getModel().setValue("biztype", "diff");
		}
	}
	
	/**
	 * The premium currency follows the sell currency, but only when one is set; clearing the sell
	 * currency keeps the old premium currency.
	 */
	private void setPremiumCurrency() {
		DynamicObject sellCurrency = (DynamicObject) this.getModel().getValue("sellcurrency");
		if (EmptyUtil.isNoEmpty(sellCurrency)) {
			this.getModel().setValue("premiumcurrency", sellCurrency.getPkValue());
		}
	}
	
	/**
	 * With pair, direction and type all set, the entry is wiped and exactly two rows are
	 * recreated. Their directions come from callAndBuyORPutAndsell, and each row takes its
	 * currency, market and amount from the header. Amounts are written without change events so
	 * calAmountBS does not run mid-rebuild. Otherwise the entry is emptied, and an empty pair also
	 * resets header currencies, amounts and markets. The dirty flag is always cleared, so callers
	 * that need it set it again afterwards.
	 */
	private void buildEntryBS() {
		String pair = (String) this.getModel().getValue("pair");
		String dir = (String) this.getModel().getValue("tradedirect");
		String tradeType = (String) this.getModel().getValue("tradetype");
		if (!EmptyUtil.isAnyoneEmpty(pair, dir, tradeType)) {
			this.getModel().deleteEntryData("entry_bs");
			this.getModel().batchCreateNewEntryRow("entry_bs", 2);
			if (ForexOptionsHelper.callAndBuyORPutAndsell(dir, tradeType)) {
				this.getModel().setValue("direct_bs", "buy", 0);
				this.getModel().setValue("direct_bs", "sell", 1);
			} else {
				this.getModel().setValue("direct_bs", "sell", 0);
				this.getModel().setValue("direct_bs", "buy", 1);
			}
			this.getModel().setValue("currency_bs", this.getModel().getValue("currency"), 0);
			this.getModel().setValue("currency_bs", this.getModel().getValue("sellcurrency"), 1);
			this.getModel().setValue("market_bs", this.getModel().getValue("buymarket"), 0);
			this.getModel().setValue("market_bs", this.getModel().getValue("sellmarket"), 1);
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "amount_bs", this.getModel().getValue("amount"), 0);
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "amount_bs", this.getModel().getValue("sellamount"), 1);
		} else {
			this.getModel().deleteEntryData("entry_bs");
			if (EmptyUtil.isEmpty(pair)) {
				this.getModel().setValue("currency", null);
				this.getModel().setValue("sellcurrency", null);
				this.getModel().setValue("amount", BigDecimal.ZERO);
				this.getModel().setValue("sellamount", BigDecimal.ZERO);
				this.getModel().setValue("buymarket", null);
				this.getModel().setValue("sellmarket", null);
			}
		}
		this.getView().updateView("entry_bs");
		this.getModel().setDataChanged(false);
	}
	
	/**
	 * Zeroes both row amounts only when the entry has at least two rows; an empty or one-row entry
	 * is left untouched.
	 */
	private void clearAmountBS() {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entry_bs");
		if (entryEntity.size() > 1) {
			this.getModel().setValue("amount_bs", BigDecimal.ZERO, 0);
			this.getModel().setValue("amount_bs", BigDecimal.ZERO, 1);
		}
	}
	
	/**
	 * Needs pair, fxquote and rate, and an amount in the edited row; the other row is then
	 * computed. If fxquote equals pair, a row 0 edit multiplies and a row 1 edit divides, and the
	 * roles swap when they differ. Example: pair and fxquote "EUR/USD", rate 1.1: row 0 at 1000
	 * sets row 1 to 1100, and row 1 at 1100 sets row 0 to 1000.000000 (6 places, HALF_UP).
	 */
	private void calAmountBS(int rowIndex) {
		String pair = (String) this.getModel().getValue("pair");
		String fxquote = (String) this.getModel().getValue("fxquote");
		BigDecimal exchangeRate = (BigDecimal) this.getModel().getValue("exchangerate");
		if (!EmptyUtil.isAnyoneEmpty(pair, fxquote, exchangeRate)) {
			BigDecimal changeAmt = (BigDecimal) this.getModel().getValue("amount_bs", rowIndex);
			if (changeAmt != null) {
				int setIndex = rowIndex == 0 ? 1 : 0;
				
				if (pair.equals(fxquote) && rowIndex == 0 || !pair.equals(fxquote) && rowIndex == 1) {
					BigDecimal calMultiply = changeAmt.multiply(exchangeRate);
					// Written without a change event so the amount_bs case does not recompute the
					// row just edited.
					TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "amount_bs", calMultiply, setIndex);
				} else {
					BigDecimal calDivide = changeAmt.divide(exchangeRate, 6, RoundingMode.HALF_UP);
					TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "amount_bs", calDivide, setIndex);
				}
				// Both header amounts are copied from the rows after conversion, whichever row was
				// edited.
				this.getModel().setValue("amount", this.getModel().getValue("amount_bs", 0));
				this.getModel().setValue("sellamount", this.getModel().getValue("amount_bs", 1));
				this.getView().updateView("entry_bs");
			}
		}
	}

	/**
	 * The pair button opens a multi-select list of enabled bd_currency_tc currencies, answered
	 * under the action id "selectPair".
	 */
	@Override
	public void click(EventObject e) {
		if (((Control)e.getSource()).getKey().equals("pair")) {
			ListShowParameter showParameter = ShowFormHelper.createShowListForm("bd_currency_tc", true);
			showParameter.setCloseCallBack(new CloseCallBack(this, "selectPair"));
			showParameter.setShowTitle(false);
			showParameter.setCustomParam("billFormId", "bd_currency_tc");
			QFilter qFilter = new QFilter("enable", "=", true);

			//如果来源申请单，则需要设置过滤
			String noteno = (String)(this.getModel().getValue("reqnoteno"));
			// With a pair already chosen, its two currencies are preselected. When a request note
			// number exists, the list is also limited to those two.
			if(EmptyUtil.isNoEmpty(this.getModel().getValue("pair"))) {
				// 已经选过货币对
				DynamicObject buyCurrency = (DynamicObject) this.getModel().getValue("currency");
				DynamicObject sellCurrency = (DynamicObject) this.getModel().getValue("sellcurrency");
				if (EmptyUtil.isNoEmpty(noteno)) {
					qFilter.and("id", "in", new Long[]{buyCurrency.getLong("id"),sellCurrency.getLong("id")});
				}
				showParameter.setSelectedRows(buyCurrency.getLong("id"),sellCurrency.getLong("id"));
			}else {
				// With no pair yet but a request note, the source note's buy and sell currencies
				// are looked up. The note is found by billno plus the entry row whose id equals
				// sourcebillid.
				if (EmptyUtil.isNoEmpty(noteno)) {	
					Object sourceBillId = this.getModel().getValue("sourcebillid");
					String source = (String)(this.getModel().getValue("source"));
					//申请单上的买入、卖出币种属性
					String buyCurrencyProp = "optionsinfo.opcurrin";
					String sellCurrencyProp = "optionsinfo.opcurrout";
					//表体上用于比较的行ID
					String entryRowIdProp = "optionsinfo.id";
					//来源申请单实体编码
					String soureEntityNum = "tm_reqnote";
					
					// Combined request notes store option currencies on the OPTIONS entry of
					// tm_combreqnote instead of optionsinfo on tm_reqnote.
					if(source.startsWith("combreqnote")) {
						buyCurrencyProp = CombReqNoteEnum.OPTIONS.getEntryName()+"."+CombReqNoteEnum.OPTIONS.getEntryBuyCurrName();
						sellCurrencyProp = CombReqNoteEnum.OPTIONS.getEntryName()+"."+CombReqNoteEnum.OPTIONS.getEntrySellCurrName();
						entryRowIdProp = CombReqNoteEnum.OPTIONS.getEntryName()+".id";
						soureEntityNum = "tm_combreqnote";
					}
					DynamicObject sourceBill =
							QueryServiceHelper.queryOne(soureEntityNum,buyCurrencyProp + "," + sellCurrencyProp,  
									new QFilter("billno", "=", noteno)
													.and(entryRowIdProp, "=", sourceBillId)
													.toArray()); 
					// The list is limited only when the source row and both of its currencies are
					// found; otherwise only the enable filter applies.
					if(sourceBill!=null&&sourceBill.get(buyCurrencyProp)!=null&&sourceBill.get(sellCurrencyProp)!=null) {	
						qFilter.and("id", "in",new Object[]{sourceBill.get(buyCurrencyProp),sourceBill.get(sellCurrencyProp)});
					}
					
				}
			}
			
			showParameter.getListFilterParameter().getQFilters().add(qFilter);
			this.getView().showForm(showParameter);
		}
	}
	
	/**
	 * Fewer than two selected rows are ignored. The first selected row becomes the buy currency
	 * and the second the sell currency.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
        if ("selectPair".equals(event.getActionId())) {
            ListSelectedRowCollection data = (ListSelectedRowCollection) event.getReturnData();
            if (EmptyUtil.isNoEmpty(data)) {
            	if (data.size() < 2) {
            		return;
            	}
            	Object buyCurrencyId = data.get(0).getPrimaryKeyValue();
            	Object sellCurrencyId = data.get(1).getPrimaryKeyValue();
            	
    			Set<Long> exCurrency = ForexHelper.getExCurrency(((DynamicObject)this.getModel().getValue("org")).getLong("id"));
    			
    			// An org with no base currency configured, or a pair made of two base currencies,
    			// stops here with nothing written.
    			if(!EmptyUtil.isNoEmpty(exCurrency)) {
    				this.getView().showErrorNotification(ResManager.loadKDString("当前组织没有配置外汇交易本位币，无法获取业务类型。", "OrgWithoutExCurrencyConfig", "tmc-tm-formplugin"));
					return;
    			}
    			if( exCurrency.contains(buyCurrencyId) && exCurrency.contains(sellCurrencyId)) {
    				this.getView().showErrorNotification(ResManager.loadKDString("货币对选择错误（选择的两币种均为外汇交易本位币），请重新选择。","ForexBsInfoEdit_0","tmc-tm-formplugin"));
    				return;
    			}
            	
            	DynamicObject buyCurrency = TmcDataServiceHelper.loadSingleFromCache(buyCurrencyId, "bd_currency");
            	DynamicObject sellCurrency = TmcDataServiceHelper.loadSingleFromCache(sellCurrencyId, "bd_currency");
            	String pair = buyCurrency.getString("number") + "/" + sellCurrency.getString("number");
        		DynamicObject priceRule = (DynamicObject) this.getModel().getValue("pricerule");
        		// A price rule without a forex quote stops before anything is written. A missing
        		// price rule only shows a tip, and the pair is still written.
        		if (EmptyUtil.isNoEmpty(priceRule)) {
        			if (EmptyUtil.isEmpty(priceRule.getDynamicObject("forexquote"))) {
        				this.getView().showErrorNotification(ResManager.loadKDString("该定价规则没有设置外汇报价。", 
        						"PriceRuleWithoutFX", "tmc-tm-formplugin"));
        				return;
        			}
        			Long fqId = priceRule.getDynamicObject("forexquote").getLong("id");
        			MarketDataServiceHelper.getForexQuoteInfo(fqId, pair, null, TcDateUtils.getCurrentDate());
        		} else {
        			this.getView().showTipNotification(ResManager.loadKDString("请填写定价规则获取外汇报价方式。", 
    						"PriceRuleIsNull", "tmc-tm-formplugin"));
        		}
        		
            	// The pair is written last, so its change handler rebuilds the entry and quote
            	// from currencies that are already updated.
            	this.getModel().setValue("currency", buyCurrencyId);
            	this.getModel().setValue("sellcurrency", sellCurrencyId);
            	this.getModel().setValue("calculatecurrency", sellCurrencyId);
        		this.getModel().setValue("pair", pair);
            }
        }
	}
}
