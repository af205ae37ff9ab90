/*
 * Drives the foreign-exchange profit-and-loss bill form for spot, forward, swap and option trade
 * types; every event handler first checks that the trade type is one of these four. On bind, the
 * update date is refreshed. Changing that date reloads quote-source data through
 * MarketDataServiceHelper, and PlInfoCalculateHelper then recomputes floating and booked profit
 * and loss. Later edits to rates, remaining amount, profit-and-loss currency or calculation method
 * flow through propertyChanged into the same recompute methods. Plain setValue calls are left to
 * cascade into further change handling. Derived fields are written with setValWithoutPropChgEvt,
 * and a trace-id entry in the page cache stops a rolled-back update date from rerunning the quote
 * logic.
 */
package kd.tmc.tbo.formplugin.pnl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.ExRateDirEnum;
import kd.tmc.fbp.common.enums.PlCalcMethodEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.enums.UseExRateEnum;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.business.OptionsBizHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tbo.common.constant.ParamKeyConst;
import kd.tmc.tbo.common.helper.PlInfoCalculateHelper;
import kd.tmc.tm.common.enums.ForexSwapsTypeEnum;

public class PlForexEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, CreateListColumnsListener {

	/**
	 * Shared by the quote-loading methods, which log entry, and by the error paths in the
	 * update-date handling, which log the caught exception.
	 */
	private static Log logger = LogFactory.getLog(PlForexEdit.class);

	/**
	 * Panel keys hidden together by setFiledHiddenOrShow when the business record's remaining
	 * amount is zero on the live (non-history) entity.
	 */
	private static final String[] MARKET_INFO_PANELS = {"flexcalccfg","flexmarket","fp_option","flexdetail"};

	@Override
	public void initialize() {
		super.initialize();
		// The history list control exists only on some forms, so the column listener is attached
		// only when the control is found.
		BillList billList = (BillList) this.getControl("historybilllist");
		//添加列监听器
		if(billList != null){
			billList.addCreateListColumnsListener(this);
		}
	}

	@Override
	public void createListColumns(BeforeCreateListColumnsArgs args) {
		// Runs when the history list builds its columns; only forex options can lose a column
		// here, and other trade types keep every column.
		DynamicObject tradeType = (DynamicObject) this.getModel().getValue("tradetype");
		String number = tradeType.getString("number");
		if (ProductTypeEnum.FOREXOPTION.getValue().equals(number)) {
			DynamicObject tradeBill = (DynamicObject) this.getModel().getValue("tradebill");
			DynamicObject buyCurrency = (DynamicObject) this.getModel().getValue("buycurrency");
			DynamicObject sellCurrency = (DynamicObject) this.getModel().getValue("sellcurrency");
			DynamicObject localCurrency = (DynamicObject) this.getModel().getValue("localcurrency");
			// The voucher_pl column is removed unless all of these hold: both buy and sell
			// currencies are set and differ from the local currency, the method is exchange-rate
			// netting, and delivery is "deliverable". setVisible_voucherPl applies the same rule
			// to the field. The null check on each currency comes before its number is read, so a
			// missing currency ends the test early.
			if (buyCurrency == null || buyCurrency.getString("number").equals(localCurrency.getString("number"))
					|| sellCurrency == null || sellCurrency.getString("number").equals(localCurrency.getString("number"))
					|| !PlCalcMethodEnum.EXCHANGE_RATE_NETTING.getValue().equals(this.getModel().getValue("plcalcmethod"))
					|| !"deliverable".equals(tradeBill.getString("deliveryway"))) {
				List<IListColumn> columns = args.getListColumns();
				columns.removeIf(c -> "voucher_pl".equals(c.getListFieldKey()));
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 产品限制
		if (!validateProductType()) {
			return;
		}
		// Only the P&L currency picker gets the F7 hook; beforeF7Select narrows its choices to the
		// two currencies of the trade's quote pair.
		BasedataEdit plcurrency = (BasedataEdit)this.getView().getControl("plcurrency");
		if(plcurrency != null){
			plcurrency.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 产品限制
		if (!validateProductType()) {
			return;
		}
		// Records whether the update date was rewritten below. Writing the date runs the
		// updatedate change handler, which already evaluates the remaining-amount editability;
		// when no write happened, that check is run directly afterwards.
		boolean b = false;
		// The automatic date refresh only applies when a remaining amount exists and the form
		// shows the live tbo_plinfo entity, not a history bill.
		if(EmptyUtil.isNoEmpty(this.getModel().getValue("bizrestamt")) && isNotHistoryBill()){
			Date updateDate = (Date)this.getModel().getValue("updatedate");
			Date currentDate = DateUtils.getCurrentDate();

			// The dirty flag is saved here and restored after the automatic date refresh, so
			// opening the form does not by itself mark the bill as modified.
			boolean dataChanged = this.getModel().getDataChanged();   //setValue可能导致视图数据监控变为true

			// A missing update date is simply set to today.
			if(updateDate == null){
				setUpdateDate(currentDate);
				b = true;
			}
			//“更新日期”不是当天，或“浮动盈亏”和“记账损益”均为空时，重新设置更新日期
			else if(currentDate.compareTo(updateDate) != 0 || ((EmptyUtil.isEmpty(this.getModel().getValue("floatplamt")) && EmptyUtil.isEmpty(this.getModel().getValue("floatpllocalamt"))) && EmptyUtil.isEmpty(this.getModel().getValue("voucher_pl"))) ){
				// floatplamt/floatpllocalamt/voucher_pl
				this.getModel().setValue("updatedate",null);
				// The date was cleared to null just above. This makes the write to today a real
				// change even when the stored date already equals today, which is the case when
				// all three P&L amounts are empty, so the change handler reloads quotes and
				// recomputes.
				setUpdateDate(currentDate);
				b = true;
			}

			this.getModel().setDataChanged(dataChanged);
		}

		if(!b){
			// Passing false only sets enabled/disabled and the tip. The stored remaining amount is
			// not reset from the business record on open.
			enableBizRestAmt(false);
		}

		//支持历史行权/其他操作日期录入
		Date bizDate;
		// The earliest allowed update date is the business date of the source business bill when
		// there is one; otherwise it is the trade bill's business date. Entry of historical
		// exercise or other operation dates therefore cannot go before the deal's own date.
		if(EmptyUtil.isNoEmpty(this.getModel().getValue("srcbizbill"))){
			DynamicObject bizBill = QueryServiceHelper.queryOne("tm_businessbill","bizdate",new QFilter("id","=",this.getModel().getValue("srcbizbill")).toArray());
			bizDate = bizBill.getDate("bizdate");
		} else {
			DynamicObject tradeBill = (DynamicObject) this.getModel().getValue("tradebill");
			bizDate = tradeBill.getDate("bizdate");
		}
		if(bizDate != null){
			DateEdit updateDateEdit = (DateEdit) this.getView().getControl("updatedate");
			updateDateEdit.setMinDate(bizDate);
		}

		// Visibility is refreshed last, after any date-driven recalculation, so it reflects the
		// final field values.
		setFiledHiddenOrShow();
		setVisible_byPlCalcMethod();
		setVisible_voucherPl();
		setVisible_spotExRate();
	}

	/**
	 * Makes the remaining amount editable only when a lifecycle operation falls after the update
	 * date. Its base-currency value at that date may then differ from the business record. When
	 * called from an update-date change, it also resets the amount to the business record's
	 * current restamt.
	 */
	private void enableBizRestAmt(boolean callByUpdateDateChangeEvt){
		String formId = this.getView().getFormShowParameter().getFormId();
		// Only these four list form ids take part. On every other form the method returns without
		// touching the enable state or the amount.
		if(!"tbo_pl_h_forexoption_l".equals(formId) && !"tbo_plinfo_h_forexfwd_l".equals(formId) && !"tbo_plinfo_forexoption_l".equals(formId) && !"tbo_plinfo_forexfwd_l".equals(formId) ){
			return;
		}

		DynamicObject tradeBill = (DynamicObject) this.getModel().getValue("tradebill");
		Object bizRecordId = this.getModel().getValue("bizrecord");
		Date updateDate = (Date)this.getModel().getValue("updatedate");
		BigDecimal bizRestAmt = (BigDecimal) this.getModel().getValue("bizrestamt");
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entrys");

		boolean enableBizRestAmt = false;

		DynamicObject tradeType = (DynamicObject) this.getModel().getValue("tradetype");
		String number = tradeType.getString("number");
		String swapType = tradeBill.getString("swaptype");
		String swapDir =(String)this.getModel().getValue("swapdir");

		// 仅限外汇期权/远期/远端掉期

		if(!ProductTypeEnum.FOREXSPOT.getValue().equals(number)){
			// && binds tighter than ||, so this reads as spot-to-spot, or spot-to-forward with the
			// near leg. Both of those stay read-only, as do spot trades from the outer check.
			if(ProductTypeEnum.FOREXSWAPS.getValue().equals(number) &&
					(ForexSwapsTypeEnum.SPOTTOSPOT.getValue().equals(swapType) || ForexSwapsTypeEnum.SPOTTOFWD.getValue().equals(swapType) && "isnear".equals(swapDir)) ) {
				// 即即/即远近端 不可编辑
			}else{
				// A finished trade bill never enables the field.
				if(!TcBillStatusEnum.FINISH.getValue().equals(tradeBill.get("billstatus"))){
					// Needs a business record, an update date, entry rows and a strictly positive
					// remaining amount before the entry rows are scanned.
					if(!EmptyUtil.isAnyoneEmpty(bizRecordId,updateDate,entryEntity) && bizRestAmt.compareTo(BigDecimal.ZERO) > 0){
						// Enabled if any entry row has a business date later than the update date.
						// Example: update date the 10th and an entry dated the 15th enables the
						// field; entries dated the 10th or earlier do not.
						enableBizRestAmt = entryEntity.stream().filter(o -> o.getDate("bizdate") != null && o.getDate("bizdate").compareTo(updateDate) > 0).findAny().isPresent();
					}
				}
			}
		}

		if(enableBizRestAmt){
			this.getView().setEnable(Boolean.TRUE,new String[]{"bizrestamt"});
			this.getView().showTipNotification(ResManager.loadKDString("该日期后存在生命周期操作，未交割金额可能错误，可手工修改更新。","PlForexEdit_0","tmc-tm-formplugin",new Object[0]));
		}else{
			this.getView().setEnable(Boolean.FALSE,new String[]{"bizrestamt"});
		}

		// Only the update-date path resyncs with the record. Because setValue is used, the
		// bizrestamt change handler then recomputes the buy and sell amounts and the P&L.
		if(callByUpdateDateChangeEvt){
			DynamicObject bizRecord = QueryServiceHelper.queryOne("tm_bizrecord", "restamt",  new QFilter("id","=",bizRecordId).toArray());
			if(bizRecord.getBigDecimal("restamt").compareTo(bizRestAmt) != 0){
				this.getModel().setValue("bizrestamt",bizRecord.getBigDecimal("restamt"));
			}
		}
	}

	@Override
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
		// Checks raw input before it reaches the model. A rejected value cancels the post-back,
		// shows a tip and redraws the field, so the screen goes back to the value still held by
		// the model.
		Control source = (Control)e.getSource();
		String key = source.getKey();
		switch (key){
			case "bizrestamt": {
				if(EmptyUtil.isEmpty(e.getValue())){
					e.setCancel(true);
					this.getView().showTipNotification(ResManager.loadKDString("“%s”不能为空，请重新输入。","PlForexEdit_1","tmc-tm-formplugin",new Object[]{this.getModel().getDataEntity().getDataEntityType().getProperties().get("bizrestamt").getDisplayName().getLocaleValue()}));
					this.getView().updateView("bizrestamt"); // 视图恢复显示原值
					return;
				}

				// The posted value arrives as text and is parsed here. Zero is rejected together
				// with negatives because the comparison is <= 0.
				BigDecimal bizRestAmt = new BigDecimal((String)e.getValue());
				if(bizRestAmt.compareTo(BigDecimal.ZERO) <= 0){
					e.setCancel(true);
					this.getView().showTipNotification(ResManager.loadKDString("未交割金额不能小于0，请重新输入。","PlForexEdit_2","tmc-tm-formplugin",new Object[0]));
					this.getView().updateView("bizrestamt");
					return;
				}

				BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
				// The remaining amount may not exceed the base-currency amount. Example: with
				// amount 1,000,000, entering 1,200,000 is rejected, while 400,000 is accepted.
				if(bizRestAmt.compareTo(amount) > 0){
					e.setCancel(true);
					this.getView().showTipNotification(ResManager.loadKDString("未交割金额不能大于基准币种金额，请重新输入。","PlForexEdit_3","tmc-tm-formplugin",new Object[0]));
					this.getView().updateView("bizrestamt");
				}

				break;
			}

			case "spotexrate": {
				// The spot rate must be present and strictly positive. Zero or negative input
				// reuses the "cannot be empty" message.
				if(EmptyUtil.isEmpty(e.getValue()) || new BigDecimal((String)e.getValue()).compareTo(BigDecimal.ZERO) <= 0){
					e.setCancel(true);
					this.getView().showTipNotification(ResManager.loadKDString("“%s”不能为空，请重新输入。","PlForexEdit_1","tmc-tm-formplugin",new Object[]{this.getModel().getDataEntity().getDataEntityType().getProperties().get("spotexrate").getDisplayName().getLocaleValue()}));
					this.getView().updateView("spotexrate");
				}
				break;
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// 产品限制
		if (!validateProductType()) {
			return;
		}
		// The trade type and trade bill are read once and shared by every branch below.
		String keyname = e.getProperty().getName();
		DynamicObject tradeType = (DynamicObject) this.getModel().getValue("tradetype");
		String number = tradeType.getString("number");
		DynamicObject tradeBill = (DynamicObject) this.getModel().getValue("tradebill");

		switch(keyname) {
			case "plcurrency":
				// Forward and swap recompute floating P&L from the reference rate. Options pick
				// the path by calculation method: exchange-rate netting recomputes directly, and
				// current-value netting recomputes the reference premium, which then recomputes
				// P&L.
				if (ProductTypeEnum.FOREXFORWARD.getValue().equals(number) || ProductTypeEnum.FOREXSWAPS.getValue().equals(number)) {
					// 定盘币种变化后，重新取参标价【即期汇率】,计算浮动盈亏
					calFloatPlAmtByReferExRate();
				}
				else if (ProductTypeEnum.FOREXOPTION.getValue().equals(number)) {
					if(PlCalcMethodEnum.EXCHANGE_RATE_NETTING.getValue().equals(this.getModel().getValue("plcalcmethod"))){
						// 浮动盈亏-按汇率轧差-计算方式
						calFloatPl_ForexOption_byExRate(tradeBill);
					}
					if(PlCalcMethodEnum.CURRENT_VALUE_NETTING.getValue().equals(this.getModel().getValue("plcalcmethod"))){
						// 定盘币种变化后，重新取参标价【参考期权费】
						updateReferPremium();
					}
				}

				// The spot exchange rate is visible only when the P&L currency equals the trade
				// currency, so a currency change must re-evaluate that field.
				setFiledHiddenOrShow();
				setVisible_spotExRate();
				break;
			case "referexrate": // 参考汇率
				if (ProductTypeEnum.FOREXFORWARD.getValue().equals(number) || ProductTypeEnum.FOREXSWAPS.getValue().equals(number)) {
					// Without a quote source there is no reference rate basis, so forward and swap
					// skip the recompute. The current spot rate is passed in so a user-entered
					// value is used.
					DynamicObject forexQuote = (DynamicObject) this.getModel().getValue("forexquote");
					if(EmptyUtil.isNoEmpty(forexQuote)){
						Map<String, Object> result = PlInfoCalculateHelper.calFloatPlAmt_Forex(this.getModel().getDataEntity(), tradeBill, true,(BigDecimal) this.getModel().getValue("spotexrate"));
						this.getModel().setValue("floatplamt", result.get("floatplamt"));
						// The helper's returned spot rate is written without a change event, so
						// this case does not trigger the spotexrate branch in turn.
						TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"spotexrate",result.get("spotexrate"));
					}
				} else if (ProductTypeEnum.FOREXOPTION.getValue().equals(number)) {
					if(PlCalcMethodEnum.EXCHANGE_RATE_NETTING.getValue().equals(this.getModel().getValue("plcalcmethod"))){
						// 浮动盈亏-按汇率轧差-计算方式
						Map<String, Object> result = PlInfoCalculateHelper.calFloatPl_ForexOption_byExRate(this.getModel().getDataEntity(), tradeBill, true,(BigDecimal) this.getModel().getValue("spotexrate"));
						this.getModel().setValue("floatplamt", result.get("floatplamt"));
						TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"spotexrate",result.get("spotexrate"));
					}
				}
				break;
			case "forexquote": // 报价来源
				// A new quote source reloads quote time, quote type, reference rate and the
				// dependent P&L for the trade type.
				fq_changedEvent();
				if (ProductTypeEnum.FOREXOPTION.getValue().equals(number)) {
					if (PlCalcMethodEnum.CURRENT_VALUE_NETTING.getValue().equals(this.getModel().getValue("plcalcmethod"))) {
						// reset 参考期权费
						updateReferPremium();
					}
				}
				break;
			case "updatedate":
				// Guard used to undo a failed date change. On failure the catch stores a skip
				// marker under this request's trace id and writes back the old date; that write
				// re-enters this case in the same request and the marker stops the quote reload
				// from running again.
				String traceId = RequestContext.get().getTraceId();
				if(!ParamKeyConst.SKIP_PROPERTY_CHANGED_EVENT.equals(this.getView().getPageCache().get(traceId))){
					// 联动报价单
					try {
						enableBizRestAmt(true);
						fq_changedEvent();
						if (ProductTypeEnum.FOREXOPTION.getValue().equals(number)) {
							if (PlCalcMethodEnum.CURRENT_VALUE_NETTING.getValue().equals(this.getModel().getValue("plcalcmethod"))) {
								// reset 参考期权费
								updateReferPremium();
							}
						}
					} catch (Exception exception) {
						// Without a trace id the guard cannot work, so the exception is rethrown
						// instead of being rolled back.
						if(EmptyUtil.isNoEmpty(traceId)){
							this.getView().getPageCache().put(traceId, ParamKeyConst.SKIP_PROPERTY_CHANGED_EVENT);
							// The first change-set row holds the previous date; restoring it keeps
							// the date consistent with the quote data that remains on the form.
							this.getModel().setValue("updatedate",e.getChangeSet()[0].getOldValue());
							this.getView().showErrorNotification(exception.getMessage());
							logger.error(exception);
						} else {
							throw exception;
						}
					}
				}

				break;

			// Any option-pricing input change recomputes the reference premium, which then
			// recomputes floating P&L.
			case "spotrate": // 即期汇率|远期汇率
			case "forwrate":
			case "currencyrate":
			case "pricecurrencyrate":
			case "volatility": // 波动率
				// 计算参考期权费
				updateReferPremium();
				break;

			// Reached when the premium itself changes through setValue. updateReferPremium writes
			// the premium without an event and recomputes P&L itself.
			case "referpremium": // 参考期权费
				calFloatPl_ForexOption();
				break;

			/*浮动盈亏-记账损益-计算方式 start*/
			case "buy_local_exrate":
			case "sell_local_exrate":
				updateVoucherPl();
				break;
			/*浮动盈亏-记账损益-计算方式 end*/
			case "plcalcmethod":
				setVisible_byPlCalcMethod();
				setVisible_spotExRate();

				if (ProductTypeEnum.FOREXOPTION.getValue().equals(number)) {
					if (PlCalcMethodEnum.EXCHANGE_RATE_NETTING.getValue().equals(this.getModel().getValue("plcalcmethod"))) {
						// 浮动盈亏-按汇率轧差-计算方式
						calFloatPl_ForexOption_byExRate(tradeBill);
						// 更新记账损益【浮动盈亏-记账损益-计算方式】
						updateVoucherPl();
					}else if (PlCalcMethodEnum.CURRENT_VALUE_NETTING.getValue().equals(this.getModel().getValue("plcalcmethod"))) {
						// 浮动盈亏-按当前价值轧差-计算公式
						this.getModel().setValue("voucher_pl", BigDecimal.ZERO);
						calFloatPl_ForexOption();
					}
				}

				setVisible_voucherPl();
				//添加过滤条件
				BillList historyBillList = this.getControl("historybilllist");
				if(historyBillList != null){
					historyBillList.addSetFilterListener(evt -> {
						QFilter sourceIdFilter = new QFilter("plbill", "=", this.getModel().getDataEntity().getPkValue());
						evt.getQFilters().add(sourceIdFilter);
					});
					historyBillList.refreshData();
				}

				break;
			case "bizrestamt":
				bizRestAmt_changeEvt(number);
				break;
			// Takes the spot rate as now stored and passes it to the helper, so a manual rate
			// drives the floating P&L.
			case "spotexrate":
				BigDecimal spotExRate = (BigDecimal) this.getModel().getValue("spotexrate");
				if (ProductTypeEnum.FOREXFORWARD.getValue().equals(number) || ProductTypeEnum.FOREXSWAPS.getValue().equals(number)) {
					Map<String, Object> result = PlInfoCalculateHelper.calFloatPlAmt_Forex(this.getModel().getDataEntity(), tradeBill, true,spotExRate);
					this.getModel().setValue("floatplamt", result.get("floatplamt"));
					TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"spotexrate",result.get("spotexrate"));
				} else if (ProductTypeEnum.FOREXOPTION.getValue().equals(number)) {
					if (PlCalcMethodEnum.EXCHANGE_RATE_NETTING.getValue().equals(this.getModel().getValue("plcalcmethod"))) {
						// 浮动盈亏-按汇率轧差-计算公式
						Map<String, Object> result = PlInfoCalculateHelper.calFloatPl_ForexOption_byExRate(this.getModel().getDataEntity(), tradeBill, true,spotExRate);
						this.getModel().setValue("floatplamt", result.get("floatplamt"));
						TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"spotexrate",result.get("spotexrate"));
					}
					// Current-value netting ignores the spot rate and recomputes from the
					// reference premium. This check is independent of the one above, but the
					// method value matches at most one of them.
					if (PlCalcMethodEnum.CURRENT_VALUE_NETTING.getValue().equals(this.getModel().getValue("plcalcmethod"))) {
						// 浮动盈亏-按当前价值轧差-计算公式
						BigDecimal floatPlAmt = PlInfoCalculateHelper.calFloatPl_ForexOption_byReferPremium(this.getModel().getDataEntity(), tradeBill, true);
						this.getModel().setValue("floatplamt", floatPlAmt);
					}
				}
				break;
		}
	}

	/**
	 * Rebuilds buy and sell amounts from the remaining amount, which is in the standard currency,
	 * and the deal rate; it then recomputes P&L for the trade type.
	 */
	private void bizRestAmt_changeEvt(String number) {
		// 更新买入金额、卖出金额
		DynamicObject tradeBill = (DynamicObject) this.getModel().getValue("tradebill");
		String fxQuote = tradeBill.getString("fxquote");
		BigDecimal bizRestAmt = (BigDecimal) this.getModel().getValue("bizrestamt");
		BigDecimal exRate = (BigDecimal) this.getModel().getValue("exrate");
		DynamicObject buyCurrency = (DynamicObject) this.getModel().getValue("buycurrency");
		DynamicObject standardCurrency = (DynamicObject) this.getModel().getValue("standardcurrency");

		// If the quote, rate or either currency is missing, the amounts stay as they are, but the
		// P&L recompute below still runs.
		if(!EmptyUtil.isAnyoneEmpty(fxQuote, exRate, buyCurrency, standardCurrency)) {
			BigDecimal priceCurrencyAmt;
			// The quote has the form "BASE/TERM". When the standard currency is the base, the
			// other leg is remaining × rate; otherwise it is remaining ÷ rate at 6 decimals,
			// HALF_UP. Example: USD/CNY at 7.1 with standard USD and remaining 100 gives 710; with
			// standard CNY and remaining 710 it gives 100.000000.
			if(standardCurrency.getString("number").equals(fxQuote.split("/")[0])) {
				priceCurrencyAmt = bizRestAmt.multiply(exRate);
			}
			else {
				priceCurrencyAmt = bizRestAmt.divide(exRate, 6, RoundingMode.HALF_UP);
			}
			// The remaining amount goes to whichever side is in the standard currency, and the
			// converted amount goes to the other side.
			if(standardCurrency.getString("number").equals(buyCurrency.getString("number"))) {
				this.getModel().setValue("buyamount", bizRestAmt);
				this.getModel().setValue("sellamount", priceCurrencyAmt);
			}
			else {
				this.getModel().setValue("buyamount", priceCurrencyAmt);
				this.getModel().setValue("sellamount", bizRestAmt);
			}
		}
		// 重新计算浮动盈亏
		if(ProductTypeEnum.FOREXFORWARD.getValue().equals(number) || ProductTypeEnum.FOREXSWAPS.getValue().equals(number)) {
			calFloatPlAmtByReferExRate();
			updateVoucherPl();
		} else if(ProductTypeEnum.FOREXOPTION.getValue().equals(number)) {
			if(PlCalcMethodEnum.EXCHANGE_RATE_NETTING.getValue().equals(this.getModel().getValue("plcalcmethod"))){
				calFloatPl_ForexOption_byExRate(tradeBill);
				updateVoucherPl();
			}
			if(PlCalcMethodEnum.CURRENT_VALUE_NETTING.getValue().equals(this.getModel().getValue("plcalcmethod"))){
				updateReferPremium();
			}

		}
	}

	/**
	 * Setting the date runs the update-date change handling, which reloads quotes.
	 */
	private void setUpdateDate(Date currentDate){
		// If the date write throws, every quote-derived field and P&L amount is cleared without
		// events, and the error is shown and logged. No stale quote data stays next to the new
		// date.
		try{
			this.getModel().setValue("updatedate",currentDate);
		} catch (Exception exception) {
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"issuedate",null);
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"fxquotetype",null);
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"referexrate",BigDecimal.ZERO);
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"fxquote_local",null);
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"exrate_local",BigDecimal.ZERO);
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"buy_local_fq",null);
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"buy_local_exrate",BigDecimal.ZERO);
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"sell_local_fq",null);
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"sell_local_exrate",BigDecimal.ZERO);
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"floatplamt",BigDecimal.ZERO);
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"floatpllocalamt",BigDecimal.ZERO);
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"voucher_pl",BigDecimal.ZERO);
			this.getView().showErrorNotification(exception.getMessage());
			logger.error(exception);
		}
	}

	/**
	 * 欧式期权-远期汇率;美式期权-即期汇率
	 */
	private void setVisible_byPlCalcMethod() {
		// Despite the method name, only the option type decides here. American options show the
		// spot rate and European options show the forward rate; any other option type hides both
		// fields.
		DynamicObject tradeBill = (DynamicObject) this.getModel().getValue("tradebill");
		// 美式期权-即期汇率
		this.getView().setVisible("american".equals(tradeBill.getString("optiontype")), "spotrate");
		// 欧式期权-远期汇率
		this.getView().setVisible("european".equals(tradeBill.getString("optiontype")), "forwrate");
	}


	/**
	 * Recomputes the option's reference premium from the option-type rate, the two currency rates
	 * and the volatility. Floating P&L is then recomputed in every case, including when an input
	 * is missing and the premium is left unchanged.
	 */
	private void updateReferPremium() {
		DynamicObject tradeBill = (DynamicObject) this.getModel().getValue("tradebill");
		BigDecimal exRate;
		if ("american".equals(tradeBill.getString("optiontype"))) {
			// 美式期权-即期汇率
			exRate = (BigDecimal) this.getModel().getValue("spotrate");
		}
		else {
			// 欧式期权-远期汇率
			exRate = (BigDecimal) this.getModel().getValue("forwrate");
		}
		BigDecimal currencyRate = (BigDecimal) this.getModel().getValue("currencyrate");
		BigDecimal priceCurrencyRate = (BigDecimal) this.getModel().getValue("pricecurrencyrate");
		BigDecimal volatility = (BigDecimal) this.getModel().getValue("volatility");
		if (!EmptyUtil.isAnyoneEmpty(exRate, currencyRate, priceCurrencyRate, volatility)) {
			// 计算并填充参考期权费
			BigDecimal referPremium = OptionsBizHelper.getReferPremiumOption(new ModelAgent(tradeBill), exRate,
					this.getModel().getDataEntity(),
					new BigDecimal[]{volatility, currencyRate, priceCurrencyRate});
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "referpremium", referPremium);
		}
		// 更新浮动盈亏
		calFloatPl_ForexOption();
	}


	/**
	 * 报价来源变化，【参考汇率】、【浮动盈亏】变化（浮动盈亏-按汇率轧差-计算方式）
	 */
	private void fq_changedEvent_forexOption() {
		// Loads the option's quote data for the chosen source and update date. It fills the
		// reference rate and then either the exchange-rate-netting P&L with local-currency rates,
		// or the forward and spot rates for current-value netting.
		logger.info("PlForexEdit.fq_changedEvent_forexOption");
		DynamicObject tradeBill = (DynamicObject) this.getModel().getValue("tradebill");
		DynamicObject forexQuote = (DynamicObject) this.getModel().getValue("forexquote");
		Date updateDate = (Date) this.getModel().getValue("updatedate");

		// Without a trade bill, a quote source and an update date there is nothing to look up, so
		// the form is left unchanged.
		if(EmptyUtil.isAnyoneEmpty(tradeBill,forexQuote,updateDate)){
			return;
		}

		Long fqId = forexQuote.getLong("id");

		// Two organisation-level parameters of the trade bill's org decide the lookup. useexrate
		// chooses whether a rate date applies, and exratedir chooses buy/sell price or middle
		// price.
		String useExRate = TmcParameterHelper.getAppStringParameter(TmcAppEnum.TM.getId(), tradeBill.getDynamicObject("org").getLong("id"), "useexrate");
		String exRateDir = TmcParameterHelper.getAppStringParameter(TmcAppEnum.TM.getId(), tradeBill.getDynamicObject("org").getLong("id"), "exratedir");
		// When the forward rate is configured, the quote is taken for the trade's adjusted
		// settlement date. Otherwise the rate date is null.
		Date rateDate = UseExRateEnum.FORWARD.getValue().equals(useExRate) ? tradeBill.getDate("adjustsettledate") : null;

		// 外汇货币对
		String pair = tradeBill.getString("pair");
		String fxQuote = tradeBill.getString("fxquote");
		ForexQuoteInfo fqInfo = MarketDataServiceHelper.getForexQuoteInfo(fqId, pair, updateDate, rateDate);
		// The source's quote direction must equal the trade's. A mismatch throws, and in the
		// update-date path this triggers the rollback to the old date.
		if(!fxQuote.equals(fqInfo.getFxquote())){
			throw new KDBizException(ResManager.loadKDString("报价来源的外汇报价方式与交易单据的外汇报价方式不一致，请重新选择报价来源。", "PlForexEdit_4", "tmc-tm-formplugin", new Object[0]));
		}
		// 报价时间
		this.getModel().setValue("issuedate", fqInfo.getIssuetime());
		// 报价方式
		this.getModel().setValue("fxquotetype", fqInfo.getFxquote());
		// 计算并设置参考汇率
		BigDecimal referExRate;
		if (ExRateDirEnum.BUY_OR_SELL_PRICE.getValue().equals(exRateDir)) {
			referExRate = PlInfoCalculateHelper.getReferExRate_ForexOptions(fqInfo,tradeBill);
		}
		else {
			referExRate = fqInfo.getMiddleprice();
		}
		// The reference rate is written without an event, so the referexrate branch of
		// propertyChanged does not also run; the P&L is recomputed explicitly below.
		TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "referexrate", referExRate);

		// 浮动盈亏-按汇率轧差-计算公式
		if(PlCalcMethodEnum.EXCHANGE_RATE_NETTING.getValue().equals(this.getModel().getValue("plcalcmethod"))){
			calFloatPl_ForexOption_byExRate(tradeBill);

			// 买入币种、卖出币种均不为本位币，且【交割方式】为全额交割时，才计算【浮动盈亏-记账损益】
			DynamicObject buyCurrency = (DynamicObject) this.getModel().getValue("buycurrency");
			DynamicObject sellCurrency = (DynamicObject) this.getModel().getValue("sellcurrency");
			DynamicObject localCurrency = (DynamicObject) this.getModel().getValue("localcurrency");
			// Local-currency rates for booked P&L are fetched only when both currencies are set,
			// neither is the local currency, and delivery is "deliverable".
			if (!EmptyUtil.isAnyoneEmpty(buyCurrency, sellCurrency, localCurrency)
					&& buyCurrency.getLong("id") != localCurrency.getLong("id")
					&& sellCurrency.getLong("id") != localCurrency.getLong("id")
					&& "deliverable".equals(tradeBill.getString("deliveryway"))) {
				setBuySellForexQuoteInfo(localCurrency, fqId, rateDate, exRateDir);
			}
		}
		// 浮动盈亏-按当前价值轧差-计算公式
		else if(PlCalcMethodEnum.CURRENT_VALUE_NETTING.getValue().equals(this.getModel().getValue("plcalcmethod"))){
			// 远期汇率
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "forwrate", referExRate);
			// 即期汇率
			ForexQuoteInfo spotFqInfo = MarketDataServiceHelper.getForexQuoteInfo(fqId, pair, updateDate, null);
			// The second lookup passes a null rate date, which gives the spot quote for the same
			// source, pair and update date.
			BigDecimal spotRate;
			if (ExRateDirEnum.BUY_OR_SELL_PRICE.getValue().equals(exRateDir)) {
				spotRate = PlInfoCalculateHelper.getReferExRate_ForexOptions(spotFqInfo,tradeBill);
			}
			else {
				spotRate = spotFqInfo.getMiddleprice();
			}
			// Written with setValue, so the spotrate change handling recomputes the reference
			// premium and floating P&L.
			this.getModel().setValue("spotrate", spotRate);
		}
	}

	/**
	 * 浮动盈亏-按汇率轧差-计算方式
	 */
	private void calFloatPl_ForexOption_byExRate(DynamicObject tradeBill) {
		// A null spot rate lets the helper derive it. The rate it returns is stored without an
		// event, so the spotexrate branch does not run again.
		Map<String, Object> result = PlInfoCalculateHelper.calFloatPl_ForexOption_byExRate(this.getModel().getDataEntity(), tradeBill, true, null);
		this.getModel().setValue("floatplamt", result.get("floatplamt"));
		TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "spotexrate", result.get("spotexrate"));
	}

	private void calFloatPlAmtByReferExRate() {
		DynamicObject forexquote = (DynamicObject) this.getModel().getValue("forexquote");
		// Forward and swap P&L needs a quote source; without one the current floating P&L is kept.
		if (EmptyUtil.isNoEmpty(forexquote)) {
			DynamicObject tradeBill = (DynamicObject) this.getModel().getValue("tradebill");
			Map<String, Object> result = PlInfoCalculateHelper.calFloatPlAmt_Forex(this.getModel().getDataEntity(), tradeBill, true, null);
			this.getModel().setValue("floatplamt", result.get("floatplamt"));
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "spotexrate", result.get("spotexrate"));
		}
	}

	/**
	 * Recomputes option floating P&L under whichever method is set. With no method selected
	 * nothing changes.
	 */
	private void calFloatPl_ForexOption() {
		DynamicObject tradeBill = (DynamicObject) this.getModel().getValue("tradebill");
		if (PlCalcMethodEnum.CURRENT_VALUE_NETTING.getValue().equals(this.getModel().getValue("plcalcmethod"))) {
			// 浮动盈亏-按当前价值轧差-计算公式
			BigDecimal floatPlAmt = PlInfoCalculateHelper.calFloatPl_ForexOption_byReferPremium(this.getModel().getDataEntity(), tradeBill, true);
			this.getModel().setValue("floatplamt", floatPlAmt);
		}
		else if (PlCalcMethodEnum.EXCHANGE_RATE_NETTING.getValue().equals(this.getModel().getValue("plcalcmethod"))) {
			// 浮动盈亏-按汇率轧差-计算公式
			Map<String, Object> result = PlInfoCalculateHelper.calFloatPl_ForexOption_byExRate(this.getModel().getDataEntity(), tradeBill, true, null);
			this.getModel().setValue("floatplamt", result.get("floatplamt"));
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "spotexrate", result.get("spotexrate"));
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// 产品限制
		if (!validateProductType()) {
			return;
		}
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		// The quote refresh operation is cancelled unless trade bill, update date and quote source
		// are all filled, which are the same three inputs the quote loaders require.
		if("refreshfq".equals(operateKey)){
			boolean b = TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, new String[]{"tradebill", "updatedate", "forexquote"});
			if (!b) {
				args.setCancel(true);
				return;
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// 产品限制
		if (!validateProductType()) {
			return;
		}
		String operateKey = args.getOperateKey();
		// After a successful refresh the quote data is reloaded. Exceptions raised here are not
		// caught by this class.
		if("refreshfq".equals(operateKey) && args.getOperationResult().isSuccess()){
			fq_changedEvent();
		}
	}

	/**
	 * Routes a quote-source change to the forward or option loader by trade type. Spot trades and
	 * the near-dated swap legs load nothing.
	 */
	private void fq_changedEvent() {
		DynamicObject tradeType = (DynamicObject) this.getModel().getValue("tradetype");
		String number = tradeType.getString("number");
		if (ProductTypeEnum.FOREXFORWARD.getValue().equals(number)) {
			/** 外汇远期，报价来源变化，【浮动盈亏】变化 单币种或者币种对【计价币种=币种】币种为基准 */
			fq_changedEvent_forexForward();
		}
		else if (ProductTypeEnum.FOREXSWAPS.getValue().equals(number)) {
			/** 外汇掉期,远远掉期/即远掉期远端，报价来源变化 **/
			DynamicObject tradeBill = (DynamicObject) this.getModel().getValue("tradebill");
			String swapType = tradeBill.getString("swaptype");
			String swapDir = (String) this.getModel().getValue("swapdir");
			// && binds tighter than ||: this means forward-to-forward, or the far leg of
			// spot-to-forward; spot-to-spot and the near leg are skipped.
			if (ForexSwapsTypeEnum.FWDTOFWD.getValue().equals(swapType)
					|| ForexSwapsTypeEnum.SPOTTOFWD.getValue().equals(swapType) && "isfar".equals(swapDir)) {
				fq_changedEvent_forexForward();
			}
		}
		else if (ProductTypeEnum.FOREXOPTION.getValue().equals(number)) {
			fq_changedEvent_forexOption();
		}
	}

	/**
	 * 前置-分户参考汇率--取值逻辑
	 */
	private void fq_changedEvent_forexForward() {
		// Loads quote data for forwards and forward-dated swap legs. It fills the reference rate,
		// spot rate and floating P&L, then the local-currency rates for booked P&L when those
		// apply.
		logger.info("PlForexEdit.fq_changedEvent_forexForward");
		DynamicObject tradeBill = (DynamicObject) this.getModel().getValue("tradebill");
		DynamicObject forexQuote = (DynamicObject) this.getModel().getValue("forexquote");
		Date updateDate = (Date) this.getModel().getValue("updatedate");

		if(EmptyUtil.isAnyoneEmpty(tradeBill,forexQuote,updateDate)){
			return;
		}

		Long fqId = forexQuote.getLong("id");

		String useExRate = TmcParameterHelper.getAppStringParameter(TmcAppEnum.TM.getId(), tradeBill.getDynamicObject("org").getLong("id"), "useexrate");
		String exRateDir = TmcParameterHelper.getAppStringParameter(TmcAppEnum.TM.getId(), tradeBill.getDynamicObject("org").getLong("id"), "exratedir");
		// Unlike the option loader, the forward rate date comes from
		// PlInfoCalculateHelper.getDeyDateForReferExRate on the P&L entity, not from the trade's
		// adjusted settlement date.
		Date rateDate = UseExRateEnum.FORWARD.getValue().equals(useExRate) ? PlInfoCalculateHelper.getDeyDateForReferExRate(this.getModel().getDataEntity()) : null;

		// 外汇货币对
		String pair = tradeBill.getString("pair");
		String fxQuote = tradeBill.getString("fxquote");
		ForexQuoteInfo fqInfo = MarketDataServiceHelper.getForexQuoteInfo(fqId, pair, updateDate, rateDate);
		String fxquote = fqInfo.getFxquote();
		// The source's quote direction must match the trade's. A mismatch throws, and during an
		// update-date change this restores the old date.
		if(!fxQuote.equals(fxquote)){
			throw new KDBizException(ResManager.loadKDString("报价来源的外汇报价方式与交易单据的外汇报价方式不一致，请重新选择报价来源。", "PlForexEdit_4", "tmc-tm-formplugin", new Object[0]));
		}
		//报价时间
		this.getModel().setValue("issuedate", fqInfo.getIssuetime());
		//报价方式
		this.getModel().setValue("fxquotetype", fqInfo.getFxquote());
		// 计算并设置参考汇率
		BigDecimal exRate;
		// In buy/sell-price mode the helper picks the side for this trade; otherwise the middle
		// price is used.
		if (ExRateDirEnum.BUY_OR_SELL_PRICE.getValue().equals(exRateDir)) {
			exRate = PlInfoCalculateHelper.getReferExRate(fqInfo, tradeBill,this.getModel().getDataEntity());
		}
		else { //中间价模式
			exRate = fqInfo.getMiddleprice();
		}
		TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "referexrate", exRate);
		// 计算并设置 即期汇率 spotexrate
		Map<String,Object> result = PlInfoCalculateHelper.calFloatPlAmt_Forex(this.getModel().getDataEntity(), tradeBill, true,null);
		// The spot rate is stored without an event before the floating P&L is set, so the
		// spotexrate branch does not recompute the P&L a second time.
		TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"spotexrate",result.get("spotexrate"));
		this.getModel().setValue("floatplamt",result.get("floatplamt"));

		// 买入币种、卖出币种均不为本位币，且【交割方式】为全额交割时，才计算【浮动盈亏-记账损益】
		DynamicObject buyCurrency = (DynamicObject) this.getModel().getValue("buycurrency");
		DynamicObject sellCurrency = (DynamicObject) this.getModel().getValue("sellcurrency");
		DynamicObject localCurrency = (DynamicObject) this.getModel().getValue("localcurrency");
		if (EmptyUtil.isAnyoneEmpty(buyCurrency, sellCurrency, localCurrency)) {
			return;
		}
		// Booked P&L is not refreshed when either side is in the local currency or delivery is not
		// "deliverable"; the method returns before fetching local-currency quotes.
		if (buyCurrency.getLong("id") == localCurrency.getLong("id")
				|| sellCurrency.getLong("id") == localCurrency.getLong("id")
				|| !"deliverable".equals(tradeBill.getString("deliveryway"))) {
			return;
		}

		// 浮动盈亏-记账损益
		setBuySellForexQuoteInfo(localCurrency, fqId, rateDate, exRateDir);
	}

	/**
	 * Fetches each traded currency's quote against the local currency, picks the rate per
	 * direction mode, stores the quotes and rates, and then rebuilds booked P&L.
	 */
	private void setBuySellForexQuoteInfo(DynamicObject localCurrency, Long fqId, Date rateDate, String exRateDir) {
		logger.info("PlForexEdit.setBuySellForexQuoteInfo");
		DynamicObject buyCurrency = (DynamicObject) this.getModel().getValue("buycurrency");
		DynamicObject sellCurrency = (DynamicObject) this.getModel().getValue("sellcurrency");
		String buyCurrencyNumber = buyCurrency.getString("number");
		String sellCurrencyNumber = sellCurrency.getString("number");
		// 【1】查询 买入货币 对 本位币 的参考汇率 //买入货币基准
		ForexQuoteInfo buyCurFqInfo = MarketDataServiceHelper.getForexQuoteInfo(fqId, buyCurrencyNumber + "/" + localCurrency.getString("number"), (Date) this.getModel().getValue("updatedate"), rateDate);
		String buyCurFxQuote = buyCurFqInfo.getFxquote();
		BigDecimal buyExRate;
		boolean isUseBuyOrSellPrice = ExRateDirEnum.BUY_OR_SELL_PRICE.getValue().equals(exRateDir);
		// When the buy currency is the base of the returned quote, buy/sell mode takes the buy
		// price; otherwise it takes the sell price. Middle-price mode uses the middle price either
		// way. Example: buying EUR against local CNY with quote "EUR/CNY" takes the buy price.
		if (buyCurrencyNumber.equals(buyCurFxQuote.split("/")[0])) {
			buyExRate = isUseBuyOrSellPrice ? buyCurFqInfo.getBuyPrice() : buyCurFqInfo.getMiddleprice();
		}
		else {
			buyExRate = isUseBuyOrSellPrice ? buyCurFqInfo.getSellPrice() : buyCurFqInfo.getMiddleprice();
		}

		// 【2】查询 卖出货币 对 本位币 的参考汇率 //卖出货币基准
		ForexQuoteInfo sellCurFqInfo = MarketDataServiceHelper.getForexQuoteInfo(fqId, sellCurrencyNumber + "/" + localCurrency.getString("number"), (Date) this.getModel().getValue("updatedate"), rateDate);
		String sellCurFxQuote = sellCurFqInfo.getFxquote();
		BigDecimal sellExRate;
		// Same selection for the sell currency against the local currency, based on the returned
		// quote's base currency.
		if (sellCurrencyNumber.equals(sellCurFxQuote.split("/")[0])) {
			sellExRate = isUseBuyOrSellPrice ? sellCurFqInfo.getBuyPrice() : sellCurFqInfo.getMiddleprice();
		}
		else {
			sellExRate = isUseBuyOrSellPrice ? sellCurFqInfo.getSellPrice() : sellCurFqInfo.getMiddleprice();
		}

		// 持久化
		this.getModel().setValue("buy_local_fq", buyCurFxQuote);
		// Rates are written without events, so the buy_local_exrate and sell_local_exrate branches
		// do not fire; updateVoucherPl is called explicitly once both are stored.
		TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buy_local_exrate", buyExRate);
		this.getModel().setValue("sell_local_fq", sellCurFxQuote);
		TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "sell_local_exrate", sellExRate);

		updateVoucherPl();
	}

	/**
	 * 更新“记账损益”
	 */
	private void updateVoucherPl() {
		logger.info("PlForexEdit.updateVoucherPl");
		DynamicObject buyCurrency = (DynamicObject) this.getModel().getValue("buycurrency");
		DynamicObject sellCurrency = (DynamicObject) this.getModel().getValue("sellcurrency");
		BigDecimal buyAmt = (BigDecimal) this.getModel().getValue("buyamount");
		BigDecimal sellAmt = (BigDecimal) this.getModel().getValue("sellamount");
		String buyCurFxQuote = (String) this.getModel().getValue("buy_local_fq");
		String sellCurFxQuote = (String) this.getModel().getValue("sell_local_fq");
		BigDecimal buyExRate = (BigDecimal) this.getModel().getValue("buy_local_exrate");
		BigDecimal sellExRate = (BigDecimal) this.getModel().getValue("sell_local_exrate");
		// If any amount, currency, quote or rate is missing, the method returns and the previous
		// voucher_pl stays as it is.
		if (EmptyUtil.isAnyoneEmpty(buyCurrency, sellCurrency, buyAmt, sellAmt, buyCurFxQuote, sellCurFxQuote, buyExRate, sellExRate)) {
			logger.info("更新“记账损益”条件不足");
			return;
		}

		String buyCurrencyNumber = buyCurrency.getString("number");
		String sellCurrencyNumber = sellCurrency.getString("number");
		// 买入金额 按买入货币 对 本位币 的汇率进行折算->记账损益
		BigDecimal buyExAmt;
		// Multiply when the currency is the quote's base; otherwise divide at 10 decimals,
		// HALF_UP. Example: buy 100 EUR at EUR/CNY 7.8 gives 780 and sell 110 USD at USD/CNY 7.1
		// gives 781, so voucher_pl is -1.
		if (buyCurrencyNumber.equals(buyCurFxQuote.split("/")[0])) {
			buyExAmt = buyAmt.multiply(buyExRate);
		}
		else {
			buyExAmt = buyAmt.divide(buyExRate, 10, RoundingMode.HALF_UP);
		}

		// 卖出金额 按卖出货币 对 本位币 的汇率进行折算->记账损益
		BigDecimal sellExAmt;
		if (sellCurrencyNumber.equals(sellCurFxQuote.split("/")[0])) {
			sellExAmt = sellAmt.multiply(sellExRate);
		}
		else {
			sellExAmt = sellAmt.divide(sellExRate, 10, RoundingMode.HALF_UP);
		}

		this.getModel().setValue("voucher_pl", buyExAmt.subtract(sellExAmt));
	}

	/**
	 * Only ever hides fields: spot hides the type and market-info panel, and the forward-dated
	 * cases hide all market panels once nothing remains undelivered. Nothing here turns a field
	 * visible again.
	 */
	private void setFiledHiddenOrShow() {
		DynamicObject tradeType = (DynamicObject) this.getModel().getValue("tradetype");
		String number = tradeType.getString("number");

		if(ProductTypeEnum.FOREXSPOT.getValue().equals(number)){
			this.getView().setVisible(false,"type","fp_marketinfo");
		}

		if(ProductTypeEnum.FOREXFORWARD.getValue().equals(number)){
			// Forwards hide the market, option and detail panels when the business record's
			// remaining amount is exactly zero, but only on the live entity. History bills keep
			// them.
			DynamicObject bizRecord = PlInfoCalculateHelper.getBizBillBizRecord(this.getModel().getDataEntity());
			if(bizRecord.getBigDecimal("restamt").compareTo(BigDecimal.ZERO) == 0 && isNotHistoryBill()){
				this.getView().setVisible(false,MARKET_INFO_PANELS); //行情/市场信息/期权参数
			}
		}

		DynamicObject tradeBill = (DynamicObject) this.getModel().getValue("tradebill");
		if(ProductTypeEnum.FOREXSWAPS.getValue().equals(number)){
			String swapType = tradeBill.getString("swaptype");
			String swapDir =(String)this.getModel().getValue("swapdir");
			// Switches on the raw swap-type strings. Spot-to-spot and the near leg of
			// spot-to-forward always hide market info, while the far leg and forward-to-forward
			// hide panels only when the remaining amount is zero on the live entity.
			switch (swapType){
				case "SpotToSpot": // 即近
					//行情/市场信息/期权参数隐藏
					this.getView().setVisible(false,"fp_marketinfo");
					break;
				case "SpotToFwd": // 即远
					if("isnear".equals(swapDir)){
						// 近端，行情/市场信息/期权参数隐藏
						this.getView().setVisible(false,"fp_marketinfo");
					}
					if("isfar".equals(swapDir)){
						// 远端
						DynamicObject bizRecord = PlInfoCalculateHelper.getBizBillBizRecord(this.getModel().getDataEntity());
						if(bizRecord.getBigDecimal("restamt").compareTo(BigDecimal.ZERO) == 0 && isNotHistoryBill()){
							this.getView().setVisible(false,MARKET_INFO_PANELS); //行情/市场信息/期权参数
						}
					}
					break;
				case "FwdToFwd": // 远远
					DynamicObject bizRecord = PlInfoCalculateHelper.getBizBillBizRecord(this.getModel().getDataEntity());
					if(bizRecord.getBigDecimal("restamt").compareTo(BigDecimal.ZERO) == 0 && isNotHistoryBill()){
						this.getView().setVisible(false,MARKET_INFO_PANELS); //行情/市场信息/期权参数
					}
					break;
			}
		}
	}

	/**
	 * True only for the live tbo_plinfo entity; every other entity id counts as a history bill.
	 */
	private boolean isNotHistoryBill() {
		return "tbo_plinfo".equals(this.getView().getEntityId());
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// 产品限制
		if (!validateProductType()) {
			return;
		}

		String fieldKey = evt.getProperty().getName();
		// Limits P&L currency choices to the two currencies of the trade's quote. Example:
		// "USD/CNY" allows numbers USD or CNY; an empty quote string leaves the picker unfiltered.
		if ("plcurrency".equals(fieldKey)) {
			DynamicObject tradeBill = (DynamicObject) this.getModel().getValue("tradebill");
			String fxquote = tradeBill.getString("fxquote");
			if(!"".equals(fxquote)){
				String[] fxquotes = fxquote.split("/");
				ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
				QFilter qFilter = new QFilter("number", "=", fxquotes[0]);
				qFilter.or("number", "=", fxquotes[1]);
				showParameter.getListFilterParameter().setFilter(qFilter);
			}
		}
	}

	/**
	 * The gate used by every event handler here. Only the spot, forward, swap and option trade
	 * numbers pass; any other trade type makes those handlers return right after calling the
	 * superclass.
	 */
	private boolean validateProductType() {
		DynamicObject tradeType = (DynamicObject) this.getModel().getValue("tradetype");
		String number = tradeType.getString("number");
		return ProductTypeEnum.FOREXSPOT.getValue().equals(number)
				|| ProductTypeEnum.FOREXFORWARD.getValue().equals(number)
				|| ProductTypeEnum.FOREXSWAPS.getValue().equals(number)
				|| ProductTypeEnum.FOREXOPTION.getValue().equals(number);
	}

	/**
	 * Shows booked P&L for options only under the same rule that createListColumns uses for the
	 * history column. Other trade types leave the field's visibility as it is.
	 */
	private void setVisible_voucherPl() {
		DynamicObject tradeType = (DynamicObject) this.getModel().getValue("tradetype");
		String number = tradeType.getString("number");

		if (ProductTypeEnum.FOREXOPTION.getValue().equals(number)) {

			DynamicObject tradeBill = (DynamicObject) this.getModel().getValue("tradebill");
			DynamicObject buyCurrency = (DynamicObject) this.getModel().getValue("buycurrency");
			DynamicObject sellCurrency = (DynamicObject) this.getModel().getValue("sellcurrency");
			DynamicObject localCurrency = (DynamicObject) this.getModel().getValue("localcurrency");
			if (buyCurrency == null || buyCurrency.getString("number").equals(localCurrency.getString("number"))
					|| sellCurrency == null || sellCurrency.getString("number").equals(localCurrency.getString("number"))
					|| !PlCalcMethodEnum.EXCHANGE_RATE_NETTING.getValue().equals(this.getModel().getValue("plcalcmethod"))
					|| !"deliverable".equals(tradeBill.getString("deliveryway"))) {
				this.getView().setVisible(false, "voucher_pl");
			}
			else {
				this.getView().setVisible(true, "voucher_pl");
			}
		}
	}

	/**
	 * Shows the spot rate only when the P&L currency equals the trade bill's currency and the
	 * trade is not an option using current-value netting.
	 */
	private void setVisible_spotExRate() {
		DynamicObject tradeBill = (DynamicObject) this.getModel().getValue("tradebill");
		DynamicObject plCurrency = (DynamicObject) this.getModel().getValue("plcurrency");
		DynamicObject currency = tradeBill.getDynamicObject("currency");

		DynamicObject tradeType = (DynamicObject) this.getModel().getValue("tradetype");
		String number = tradeType.getString("number");

		boolean isShow = (plCurrency != null && plCurrency.getString("number").equals(currency.getString("number")))  // 【浮动盈亏定盘币种】=【交易货币】时，显示【即期汇率】
							&&
						!(ProductTypeEnum.FOREXOPTION.getValue().equals(number)
								&& PlCalcMethodEnum.CURRENT_VALUE_NETTING.getValue().equals(this.getModel().getValue("plcalcmethod"))); // 外汇期权-按当前价值轧差-无字段
		this.getView().setVisible(isShow,"spotexrate");
		// When hidden, a non-empty spot rate is reset to zero without an event, so a hidden field
		// keeps no rate of its own.
		if(!isShow && EmptyUtil.isNoEmpty(this.getModel().getValue("spotexrate"))){
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"spotexrate",BigDecimal.ZERO);
		}
	}
}
