/*
 * Form plugin for a swap trade bill that keeps the pay leg and the receive leg consistent while
 * the user edits, for both rate swaps and currency swaps. It registers an F7 filter on both market
 * fields and a tab listener. propertyChanged sends each changed field key to a handler that
 * recomputes dates, copies amounts or currencies between the legs, refreshes exchange rates, or
 * shows, hides and requires the stub fields. Most handlers serve both legs and pick the leg from a
 * boolean or from the "rec" prefix on the field key. Writes made through setValWithoutPropChgEvt
 * do not come back into propertyChanged, while plain setValue calls do, so one edit can set off
 * other handlers.
 */
package kd.tmc.tm.formplugin.rate;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FieldTip;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.fieldtip.DeleteRule;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.common.util.TermUtils;
import kd.tmc.tm.common.enums.ConfigPayTypeEnum;
import kd.tmc.tm.common.enums.QuotaFrequency;
import kd.tmc.tm.common.enums.RateSwapsPayTypeEnum;
import kd.tmc.tm.common.enums.RateTypeEnum;
import kd.tmc.tm.common.enums.SwapTypeEnum;
import kd.tmc.tm.common.helper.RateSwapHelper;
import kd.tmc.tm.formplugin.trade.AbstractTradeBillEdit;

/**
 * Acts as its own F7 and tab listener; registerListener attaches it to the two market fields and
 * to the "tabap" tab.
 */
public class RateSwapsEdit extends AbstractTradeBillEdit implements BeforeF7SelectListener, TabSelectListener {
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit sellMarket = this.getView().getControl("market");
		BasedataEdit buyMarket = this.getView().getControl("recmarket");
		sellMarket.addBeforeF7SelectListener(this);
		buyMarket.addBeforeF7SelectListener(this);
		// The tab is checked for null before a listener is attached, so a layout without "tabap"
		// still opens.
		Tab tabap = this.getView().getControl("tabap");	
		if(tabap != null) {
			tabap.addTabSelectListener(this);
		}
	}
	
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent arg) {
		String fieldKey = arg.getProperty().getName();
		if (StringUtils.equals(fieldKey, "market") || StringUtils.equals(fieldKey, "recmarket")) {
			DynamicObject currency = (DynamicObject)(StringUtils.equals(fieldKey, "market") 
					? this.getModel().getValue("currency") : this.getModel().getValue("reccurrency"));
			if (EmptyUtil.isNoEmpty(currency)) {
				QFilter qFilter = new QFilter("currency.id", "=", currency.getPkValue());
				ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
				showParameter.getListFilterParameter().setFilter(qFilter);
			}
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		setStartDate();
		this.getModel().setValue("valuedate", this.getModel().getValue("startdate"));
		this.getModel().setValue("recvaluedate", this.getModel().getValue("startdate"));
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Only a new bill recomputes the start date and seeds the remaining business amount from
		// the amount. Bills opened in other states keep their stored values.
		if (getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
			setStartDate();
			this.getModel().setValue("bizrestamt", this.getModel().getValue("amount"));
		}
		// Runs in every status so the end date picker always has a lower limit when a start date
		// exists.
		setControl_endDate();
	}
	
	/**
	 * Sets the end date picker's minimum to the start date. If the start date is empty, the picker
	 * keeps whatever limit it had.
	 */
	private void setControl_endDate() {
		if(EmptyUtil.isNoEmpty(this.getModel().getValue("startdate"))) {
			DateEdit endDateEdit = this.getView().getControl("enddate");
			endDateEdit.setMinDate((Date) this.getModel().getValue("startdate"));
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Rebuilds display state from the stored data: locks the derived date fields, then applies
		// each stub, date-range, base-currency and pay-type rule for both legs, as the field
		// handlers would.
		this.getView().setEnable(false, "adjustedenddate", "firstfixeddate", "recfirstfixeddate");
		setControlByStub();
		setControlByRecStub();
		setControlStubDate(true);
		setControlStubDate(false);
		setControlBeforeInitDate(true);
		setControlBeforeInitDate(false);
		setControlBaseCurrencyRate();
		payTypeChangeEvt("paytype");
		payTypeChangeEvt("recpaytype");
	}
	
	/**
	 * Shows currentrate2 and currentrate3 and makes them required only when neither leg's currency
	 * is the org's base currency. The return value tells callers whether to compute those two
	 * rates. For example, pay USD and receive EUR with base CNY gives true; pay CNY gives false.
	 */
	private boolean setControlBaseCurrencyRate() {
		boolean isShow = !isBaseCurrency();
		String[] mustInput =  new String[] {"currentrate2", "currentrate3"};
		TmcViewInputHelper.registerVisibleStatus(getView(), mustInput, isShow);
		TmcViewInputHelper.registerMustInput(getView(), isShow, mustInput);
		return isShow;
	}
	
	/**
	 * Checks the raw posted text before it reaches the model. Cancelling keeps the model
	 * unchanged, and updateView puts the model's value back on screen over the rejected input.
	 */
	@Override
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
		Control source = (Control) e.getSource();
		String key = source.getKey();
		switch (key) {
		case "fixedrate":
		case "recfixedrate":
			// Empty input counts as zero, so a cleared fixed rate is rejected the same way as zero
			// or a negative value.
			BigDecimal v = EmptyUtil.isEmpty(e.getValue()) ? BigDecimal.ZERO : new BigDecimal((String)e.getValue());
			FieldTip tip = new FieldTip();
			tip.setFieldKey(key);
			if (v.compareTo(BigDecimal.ZERO) <= 0) {
				tip.setLevel(FieldTip.FieldTipsLevel.Error);
				tip.setTip(ResManager.loadKDString("输入数值要大于0。", "RateSwapsEdit_2", "tmc-tm-formplugin"));
				this.getView().showFieldTip(tip);
				e.setCancel(true);
				this.getView().updateView(key);
				break;
			}
			// On valid input, a success tip with a delete rule for this field replaces any earlier
			// error tip on it.
			DeleteRule deleteRule = new DeleteRule();
			deleteRule.setFields(Collections.singletonList(key));
			tip.setDeleteRule(deleteRule);
			tip.setSuccess(true);
			getView().showFieldTip(tip);
			break;
			
		case "rateresetfreq":
		case "recrateresetfreq":	
			BigDecimal value = EmptyUtil.isEmpty(e.getValue()) ? BigDecimal.ZERO : new BigDecimal((String)e.getValue());
			FieldTip tips = new FieldTip();
			tips.setFieldKey(key);
			// The first check enforces the range above 0 and up to 12. For example, "0" and "13"
			// are rejected here, while "3.5" passes on to the integer check.
			if (!(value.compareTo(BigDecimal.ZERO) > 0 && value.compareTo(BigDecimal.valueOf(12)) <= 0)) {
				tips.setLevel(FieldTip.FieldTipsLevel.Error);
				tips.setTip(ResManager.loadKDString("请输入1-12的整数。", "RateSwapsEdit_3", "tmc-tm-formplugin"));
				this.getView().showFieldTip(tips);
				e.setCancel(true);
				this.getView().updateView(key);
				break;
			}
			// The value is compared with its truncated int form: "3.5" gives 3, which differs, so
			// it is rejected. "12" and "12.0" both compare equal to 12 and are accepted.
			if (new BigDecimal(value.intValue()).compareTo(value) != 0) {
				tips.setLevel(FieldTip.FieldTipsLevel.Error);
				tips.setTip(ResManager.loadKDString("请输入1-12的整数。", "RateSwapsEdit_3", "tmc-tm-formplugin"));
				this.getView().showFieldTip(tips);
				e.setCancel(true);
				this.getView().updateView(key);
				break;
			}
			DeleteRule deleteRule2 = new DeleteRule();
			deleteRule2.setFields(Collections.singletonList(key));
			tips.setDeleteRule(deleteRule2);
			tips.setSuccess(true);
			getView().showFieldTip(tips);
			break; 
		default:
			break;
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// Only the first row of the change set is read, so the handlers treat each event as a
		// single value change.
		Object newValue = e.getChangeSet()[0].getNewValue();
		
		switch (key) {
		case "rateswaptype":
			swapTypeChangeEvt();
			break;
		case "bizdate":
		case "settledelay":
			setStartDate();
			break;
		case "startdate":		
			// Order matters: the settle delay is derived back from the new start date, the end
			// date picker limit is moved, then the end date is rebuilt from the term without an
			// event, and last both value dates follow the start date.
			setSettleDelay();
			setControl_endDate();
			setEndDateWithoutPropChg();
			Date startDate = (Date)this.getModel().getValue("startdate");
			if(!EmptyUtil.isEmpty(startDate)){
				this.getModel().setValue("valuedate", startDate);
				this.getModel().setValue("recvaluedate", startDate);
			}
			break;
		case "term":
			termChangeEvt();
			break;
		case "enddate":
			// An edited end date drives the term the other way. The term is written without an
			// event so the term handler does not recompute the end date again.
			setTermWithoutPropChg();
			setAdjustedEndDate();
			setControlStubDate(true);
			setControlStubDate(false);
			break;
		case "workcalendar":
			setSettleDelay();
			setAdjustedEndDate();
			break;
		case "endadjmethod":
			setAdjustedEndDate();
			break;
		case "currency":
		case "reccurrency":
			currencyChangeEvt(key.equals("currency"), newValue);
			break;
		case "pricerule":
			priceRuleChangeEvt();
			break;
		case "amount":
			amountChangeEvt();
			break;
		case "recamount":
			recAmountChangeEvt();
			break;
		case "valuedate":
		case "recvaluedate":
			// The third argument selects the leg, true for pay. The value date also bounds the
			// before-init date picker and both stub date windows, so all of them are refreshed.
			RateSwapHelper.calFirstComfirmDate(this.getModel(), this.getView(), key.equals("valuedate"), true, true);	
			setControlBeforeInitDate(key.equals("valuedate"));
			setControlStubDate(true);
			setControlStubDate(false);
			break;
		case "ratetype":
			setControlByStub();
			rateTypeChangeEvt(key, true);
			break;
		case "recratetype":
			setControlByRecStub();
			rateTypeChangeEvt(key, false);
			break;
		case "paytype":
		case "recpaytype":
			payTypeChangeEvt(key);
			break;			
		case "paydatetype":
		case "recpaydatetype":
			payDateTypeChangeEvt(key);
			break;
		case "ratequotafreq":
		case "recratequotafreq":
			quotaFreqChangeEvt(key);
			break;
		case "rateresettype":
			// The reset date is computed first and then cleared for the delay type. Because the
			// clearing comes last, a delay reset type always ends with the first fixing date and
			// the first fixed rate empty.
			RateSwapHelper.calFirstComfirmDate(this.getModel(), this.getView(), true, true, true);	//初始化第一次重置日期
			String rateresettype = (String)this.getModel().getValue("rateresettype");
			if("delay".equals(rateresettype)){
				TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),"firstfixeddate",null);
				TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),"firstfixedrate",null);
			}
			break;
		case "recrateresettype":
			RateSwapHelper.calFirstComfirmDate(this.getModel(), this.getView(), false, true, true);	//初始化第一次重置日期
			String recrateresettype = (String)this.getModel().getValue("recrateresettype");
			if("delay".equals(recrateresettype)){
				TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),"recfirstfixeddate",null);
				TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),"recfirstfixedrate",null);
			}
			break;
		case "rateresetoffset":
		case "recrateresetoffset":
			RateSwapHelper.calFirstComfirmDate(this.getModel(), this.getView(), key.equals("rateresetoffset"), true, true);	//计算第一次重置日期
			break;
		case "payfrequency":
		case "recpayfrequency":
			freqChangeEvt(key);
			break;
		case "firstpaycopdate":
		case "recfirstpaycopdate":
			RateSwapHelper.calFirstComfirmDate(this.getModel(), this.getView(), key.equals("firstpaycopdate"), true, true);	;
			break;
		case "stub":
			setControlByStub();
			break;
		case "recstub":
			setControlByRecStub();
			break;
		case "stubtype":
			setControlByStub();
			break;
		case "recstubtype":
			setControlByRecStub();
			break;
		case "refindex":
			// A new reference index is copied to the first and penultimate reference rates, which
			// the front and end stub fields use.
			this.getModel().setValue("firstreferrate", this.getModel().getValue("refindex"));
			this.getModel().setValue("penureferrate", this.getModel().getValue("refindex"));
			break;
		case "recrefindex":
			this.getModel().setValue("recfirstreferrate", this.getModel().getValue("recrefindex"));
			this.getModel().setValue("recpenureferrate", this.getModel().getValue("recrefindex"));
			break;
		case "initexamount":
			// The pay leg's initial exchange amount is stored as an absolute value, and the write
			// skips the event so this case does not run again. For example, -500 becomes 500.
			TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(),"initexamount", ((BigDecimal)newValue).abs());
			break;
		case "recinitexamount":
			// The receive leg's initial exchange amount is always stored as a negative value. For
			// example, both 500 and -500 become -500.
			TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(),"recinitexamount", ((BigDecimal)newValue).abs().negate());
			break;
		}
	}
	

	//根据首期/末期是否存在前端付息残段控制前端/末期付息日期/参考利率的显隐/必录
	private void setControlByStub(){
		boolean isStub = (boolean)this.getModel().getValue("stub");
		String stubType = (String)this.getModel().getValue("stubtype");
		String rateType = (String)this.getModel().getValue("ratetype");
		if(isStub){
			this.getView().setVisible(true, new String[] {"stubtype"});
			this.getView().setVisible(false, new String[] {"firstpaycopdate","penupaycopdate",
					"firstreferrate","penureferrate"});
			if("front".equals(stubType)){
				this.getView().setVisible(true, new String[] {"firstpaycopdate","firstreferrate"});
				this.getView().setVisible("float".equals(rateType), new String[] {"firstreferrate"});
				TmcViewInputHelper.registerMustInput(this.getView(), true,
						new String[] {"firstpaycopdate","firstreferrate"});
				TmcViewInputHelper.registerMustInput(this.getView(), false,
						new String[] {"penupaycopdate", "penureferrate"});
			}
			if("end".equals(stubType)){
				this.getView().setVisible(true, new String[] {"penupaycopdate","penureferrate"});
				this.getView().setVisible("float".equals(rateType), new String[] {"penureferrate"});
				TmcViewInputHelper.registerMustInput(this.getView(), false,
						new String[] {"firstpaycopdate","firstreferrate"});
				TmcViewInputHelper.registerMustInput(this.getView(), true,
						new String[] {"penupaycopdate", "penureferrate"});
			}
		}else{
			this.getView().setVisible(false, new String[] {"stubtype","firstpaycopdate","firstreferrate",
					"penupaycopdate","penureferrate"});
			TmcViewInputHelper.registerMustInput(this.getView(), false,
					new String[] {"stubtype","firstpaycopdate","firstreferrate", "penupaycopdate", "penureferrate"});
		}
	}
	
	/**
	 * Same rules as setControlByStub, applied to the receive leg's "rec" fields.
	 */
	private void setControlByRecStub(){
		boolean isStub = (boolean)this.getModel().getValue("recstub");
		String stubType = (String)this.getModel().getValue("recstubtype");
		String rateType = (String)this.getModel().getValue("recratetype");
		if(isStub){
			this.getView().setVisible(true, new String[] {"recstubtype"});
			this.getView().setVisible(false, new String[] {"recfirstpaycopdate","recpenupaycopdate",
					"recfirstreferrate","recpenureferrate"});
			if("front".equals(stubType)){
				this.getView().setVisible(true, new String[] {"recfirstpaycopdate","recfirstreferrate"});
				this.getView().setVisible("float".equals(rateType), new String[] {"recfirstreferrate"});
				TmcViewInputHelper.registerMustInput(this.getView(), true,
						new String[] {"recfirstpaycopdate","recfirstreferrate"});
				TmcViewInputHelper.registerMustInput(this.getView(), false,
						new String[] {"recpenupaycopdate", "recpenureferrate"});
			}
			if("end".equals(stubType)){
				this.getView().setVisible(true, new String[] {"recpenupaycopdate","recpenureferrate"});
				this.getView().setVisible("float".equals(rateType), new String[] {"recpenureferrate"});
				TmcViewInputHelper.registerMustInput(this.getView(), false,
						new String[] {"recfirstpaycopdate","recfirstreferrate"});
				TmcViewInputHelper.registerMustInput(this.getView(), true,
						new String[] {"recpenupaycopdate", "recpenureferrate"});
			}
		}else{
			this.getView().setVisible(false, new String[] {"recstubtype","recfirstpaycopdate","recfirstreferrate",
					"recpenupaycopdate","recpenureferrate"});
			TmcViewInputHelper.registerMustInput(this.getView(), false,
					new String[] {"recstubtype","recfirstpaycopdate","recfirstreferrate",
					"recpenupaycopdate", "recpenureferrate"});
		}
	}
	
	protected boolean isRate() {
		return getModel().getValue("rateswaptype").equals(SwapTypeEnum.rate.getValue());
	}
	
	/**
	 * True when either leg's currency id equals the base currency id from the org's accounting
	 * info. Empty accounting info or a missing currency on a leg counts as false for that check.
	 */
	protected boolean isBaseCurrency() {
		boolean isBaseCurrency = false;
		Long orgId = (Long) ((DynamicObject) getModel().getValue("org")).getPkValue();
		Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(orgId);
		DynamicObject payCurrency = (DynamicObject) getModel().getValue("currency");
		DynamicObject recCurrency = (DynamicObject) getModel().getValue("reccurrency");
		if (EmptyUtil.isNoEmpty(result)) {
			Long baseCurrencyID = result.get("baseCurrencyID");
			 isBaseCurrency = (!EmptyUtil.isAnyoneEmpty(baseCurrencyID, payCurrency) && baseCurrencyID.equals(payCurrency.getPkValue()))
					 || (!EmptyUtil.isAnyoneEmpty(baseCurrencyID, recCurrency) && baseCurrencyID.equals(recCurrency.getPkValue()));					
		}
		return isBaseCurrency;
	}
	
	
	/**
	 * Applies only to non-rate swaps with a non-zero receive amount. nominalrate is |amount /
	 * recamount| to 10 decimals, rounded half-up. For example, 700 and -100 give 7.0000000000.
	 */
	private void calExchangeRate() {
		BigDecimal amount = (BigDecimal) getModel().getValue("amount");
		BigDecimal recAmount = (BigDecimal) getModel().getValue("recamount");
		if (!isRate() && recAmount.compareTo(BigDecimal.ZERO) != 0) {
			getModel().setValue("nominalrate", amount.divide(recAmount, 10, BigDecimal.ROUND_HALF_UP).abs());
		}
	}
	
	/** 期限是否不能被付息频率整除 */
	protected boolean isRecresidual(String frequencyField) {
		String term = (String) this.getModel().getValue("term");
		String frequency = (String) this.getModel().getValue(frequencyField);
		if (!EmptyUtil.isAnyoneEmpty(term, frequency)) {
			boolean isRecresidual = 
					(EmptyUtil.isNoEmpty(frequency) && RateSwapHelper.isIntMultiple(term, frequency));
			return !isRecresidual;
		}
		return false;
	}
	
	/**
	 * Derives the end date from the start date plus the term, written without an event so the
	 * enddate handler does not recompute the term. The adjusted end date and stub date windows are
	 * then refreshed here directly.
	 */
	protected void setEndDateWithoutPropChg() {
		Date startDate = (Date)getModel().getValue("startdate");
		String term = (String)getModel().getValue("term");
		if (!EmptyUtil.isAnyoneEmpty(startDate, term)) {
			TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "enddate", TermUtils.getDateByBaseDate4ymd(term, startDate));
			setAdjustedEndDate();
			setControlStubDate(true);
			setControlStubDate(false);
		}
	}
	
	/**
	 * Inverse of setEndDateWithoutPropChg: the term comes from the start and end dates. It is
	 * written silently to avoid the term handler, then the stub check runs on the new term.
	 */
	protected void setTermWithoutPropChg() {
		Date endDate = (Date)getModel().getValue("enddate");
		Date startDate = (Date)getModel().getValue("startdate");
		if (!EmptyUtil.isAnyoneEmpty(startDate, endDate)) {
			TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "term", TcDateUtils.getDiffYMD(startDate, endDate));
			checkNeedStub();
		}
	}
	
	/**
	 * The adjusted end date is the end date moved by the selected work calendars and end
	 * adjustment method. An empty end date leaves the previous adjusted value as it was.
	 */
	protected void setAdjustedEndDate() {
		DynamicObjectCollection calendars = (DynamicObjectCollection)getModel().getValue("workcalendar");
		Date endDate = (Date)getModel().getValue("enddate");
		AdjustMethodEnum adjustMethod = AdjustMethodEnum.getEnumByValue((String)getModel().getValue("endadjmethod"));
		if (EmptyUtil.isNoEmpty(endDate)) {
			getModel().setValue("adjustedenddate", TradeBusinessHelper.callAdjustSettleDate(calendars, endDate, adjustMethod));
		}
	}
	
	@Override
	public void tabSelected(TabSelectEvent e) {
		String tabKey = e.getTabKey();
		// Reset dates for both legs are recomputed only when entering "tabpageap" on a bill that
		// has unsaved changes and is still in save status. Saved or unchanged bills keep their
		// stored dates.
		if(tabKey.equals("tabpageap") && getModel().getDataChanged()
				&& TcBillStatusEnum.SAVE.getValue().equals(getModel().getValue("billstatus"))) {
			RateSwapHelper.calFirstComfirmDate(this.getModel(), this.getView(), true, false, true);	//计算第一次重置日期
			RateSwapHelper.calFirstComfirmDate(this.getModel(), this.getView(), false, false, true);	//计算第一次重置日期
		}
	}
	
	
	/**计算固定利率*/
	protected void calFirstFixedRate(boolean isPay) {
		String rateQuoteFreq = "ratequotafreq";
		String fixedDate = "firstfixeddate";
		String referRate = "refindex";
		String rateMargin = "ratemargin";
		String workCalendars = "payworkcalendar";
		String beforeInitDate = "beforeinitdate";
		String rateAdjustMethod = "rateadjustmethod";
		String firstFixedRateKey = "firstfixedrate";
		if(!isPay) {
			rateQuoteFreq = "recratequotafreq";
			fixedDate = "recfirstfixeddate";
			referRate = "recrefindex";
			rateMargin = "recratemargin";
			workCalendars = "recworkcalendar";
			beforeInitDate = "recbeforeinitdate";
			rateAdjustMethod = "recrateadjustmethod";
			firstFixedRateKey = "recfirstfixedrate";
		}
		boolean isDay = getModel().getValue(rateQuoteFreq).equals(QuotaFrequency.Day.getValue());
		Date firstComfirmDate = (Date)getModel().getValue(fixedDate);
		// A fixed rate is set only when the first fixing date is today or earlier. A future or
		// empty fixing date clears the field instead.
		if(EmptyUtil.isNoEmpty(firstComfirmDate) && !firstComfirmDate.after(TcDateUtils.getCurrentDate())) {
			DynamicObject referrate = (DynamicObject) getModel().getValue(referRate);
			BigDecimal margin = (BigDecimal) getModel().getValue(rateMargin);
			Date date = null;
			// With a daily quote frequency, the reference rate is read on the fixing date itself.
			// Otherwise the before-init date, adjusted by the leg's calendars and rate adjustment
			// method, is used, and it stays null when any of those inputs is missing.
			if(isDay) {
				date = firstComfirmDate;
			}else {
				DynamicObjectCollection calendars = (DynamicObjectCollection)getModel().getValue(workCalendars);
				Date initDate = (Date)getModel().getValue(beforeInitDate);
				AdjustMethodEnum adjustMethod = AdjustMethodEnum.getEnumByValue((String)getModel().getValue(rateAdjustMethod));
				if (!EmptyUtil.isAnyoneEmpty(calendars, initDate, adjustMethod)) {
					date = TradeBusinessHelper.callAdjustSettleDate(calendars, initDate, adjustMethod);
				}
			}
			// The result is the market reference rate plus the margin. When the index, the date or
			// the quoted price is missing, the field keeps its earlier value.
			if(!EmptyUtil.isAnyoneEmpty(referrate, date)) {
				BigDecimal referRatePrice = MarketDataServiceHelper.referRate(referrate.getString("number"), date);
				if(EmptyUtil.isNoEmpty(referRatePrice)) {
					getModel().setValue(firstFixedRateKey, referRatePrice.add(margin));
				}
			}
		}else {
			getModel().setValue(firstFixedRateKey, null);
		}
	}
	
	/**
	 * 互换类型变更事件
	 */
	protected void swapTypeChangeEvt() {
		TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "currency", null);
		TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "market", null);
		TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "reccurrency", null);
		TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "recmarket", null);
		TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "amount", null);
		TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "recamount", null);
	}
	
	/**设置起息日*/
	protected void setStartDate() {
		Date bizDate = (Date)getModel().getValue("bizdate");
		// The start date picker's minimum follows the business date even when that date is empty.
		// The start date itself is recomputed only when a business date exists.
		DateEdit dateEdit = (DateEdit) this.getView().getControl("startdate");
		dateEdit.setMinDate(bizDate);
		int settledelay = (int)getModel().getValue("settledelay");
		if (EmptyUtil.isNoEmpty(bizDate)) {
			DynamicObjectCollection wc =(DynamicObjectCollection)getModel().getValue("workcalendar");
			// The start date comes from TradeBusinessHelper using the business date, the settle
			// delay and the work calendars. The plain setValue raises the startdate change, so the
			// startdate handler also runs from here.
			getModel().setValue("startdate", TradeBusinessHelper.callSettleDelayDate(wc, bizDate, settledelay));
		}
	}
	
	/**设置起息延迟*/
	protected void setSettleDelay() {
		Date bizDate = (Date)getModel().getValue("bizdate");
		Date startDate = (Date)getModel().getValue("startdate");
		if (!EmptyUtil.isAnyoneEmpty(bizDate, startDate)) {
			DynamicObjectCollection wc =(DynamicObjectCollection)getModel().getValue("workcalendar");
			getModel().setValue("settledelay", TradeBusinessHelper.callSettleDelayDay(wc, bizDate, startDate));
		}
	}
	
	/**期限数据切换*/
	protected void termChangeEvt() {
		String term = (String)getModel().getValue("term");
		if (EmptyUtil.isNoEmpty(term)) {
			// A term in the wrong format is cleared silently and stops the handler, so the end
			// date keeps its old value.
			if (!TermUtils.isRightFormat(getModel(), getView(), term)) {
				TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "term", null);
				return;
			}
			Date startDate = (Date)getModel().getValue("startdate");
			if (EmptyUtil.isNoEmpty(startDate)) {
				TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "enddate", TermUtils.getDateByBaseDate4ymd(term, startDate));
				setAdjustedEndDate();
				setControlStubDate(true);
				setControlStubDate(false);
			}
		}
	}
	
	/** 检查是否需要前端/末端付息残段 */
	private void checkNeedStub() {
		boolean isPayRsd = isRecresidual("payfrequency");
		boolean isRecRsd = isRecresidual("recpayfrequency");
		if (isPayRsd || isRecRsd) {
			this.getView().showTipNotification(ResManager.loadKDString("该互换交易存在前端付息残段。", "RateSwapsEdit_0", "tmc-tm-formplugin"));
		}
	}
	
	/**利率类型切换*/
	protected void rateTypeChangeEvt(String key, boolean isPay) {
		// Only a float rate type computes the first fixed rate. The first reset date for the leg
		// is recomputed for every rate type.
		if(getModel().getValue(key).equals(RateTypeEnum.rate_float.getValue())) {
			calFirstFixedRate(isPay);	
		}
		RateSwapHelper.calFirstComfirmDate(this.getModel(), this.getView(), isPay, true, true);	//计算第一次重置时间
	}
	
	protected void payTypeChangeEvt(String key) {
		String stub = "stub";
		String freq = "payfrequency";
		if(key.equals("recpaytype")) {
			stub = "recstub";
			freq = "recpayfrequency";
		}
		// Paying in stages lets the user set a stub and shows the payment frequency. Any other pay
		// type forces stub to false, which also fires the stub handler that hides the stub fields,
		// then locks stub and hides the frequency.
		boolean isPayStages = getModel().getValue(key).equals(RateSwapsPayTypeEnum.pay_stages.getValue());
		if(isPayStages) {
			// The result is not used here, so this call changes no field.
			isRecresidual(freq);
			this.getView().setEnable(true, new String[] {stub});
			this.getView().setVisible(true, new String[] {freq});
		}else {
			this.getModel().setValue(stub, false);
			this.getView().setEnable(false, new String[] {stub});
			this.getView().setVisible(false, new String[] {freq});
		}
	}
	
	protected void payDateTypeChangeEvt(String key) {
		String resetType = "rateresettype";
		if(key.equals("recpaydatetype")) {
			resetType = "recrateresettype";
		}
		// A forward pay date type forces the same leg's reset type to forward, and that setValue
		// runs the reset-type handler. Other pay date types leave the reset type unchanged.
		boolean isForward = getModel().getValue(key).equals(ConfigPayTypeEnum.forward.getValue());
		if(isForward) {
			getModel().setValue(resetType, ConfigPayTypeEnum.forward.getValue());
		}
	}
	
	protected void quotaFreqChangeEvt(String key) {
		//计算日期、固定利率
		boolean isPay = key.equals("ratequotafreq") ? true : false;
		// The reset date is recomputed before the fixed rate, which reads the leg's first fixing
		// date.
		RateSwapHelper.calFirstComfirmDate(this.getModel(), this.getView(), isPay, true, true);
		calFirstFixedRate(isPay);
	}
	
	/**付息频率变更*/
	protected void freqChangeEvt(String frequencyField) {
		if (isRecresidual(frequencyField)) {
			this.getView().showTipNotification(ResManager.loadKDString("该互换交易存在前端付息残段。", "RateSwapsEdit_0", "tmc-tm-formplugin"));
		}
	}
	
	/**币种字段改变事件*/
	protected void currencyChangeEvt(boolean isPay, Object changedCurrency) {
		String swapType = (String) this.getModel().getValue("rateswaptype");
		if (SwapTypeEnum.rate.getValue().equals(swapType)) {	//利率互换时付款币种与收款币种保持一致
			if (isPay) {
				this.getModel().setValue("reccurrency", changedCurrency);
				this.getModel().setValue("recmarket", null);
			} else {
				this.getModel().setValue("currency", changedCurrency);
				this.getModel().setValue("market", null);
			}
		}
		if (SwapTypeEnum.currency.getValue().equals(swapType)) { //货币互换，付款币种与收款币种相同时，清空刚录入的值
			DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
			DynamicObject recCurrency = (DynamicObject) this.getModel().getValue("reccurrency");
			// Currencies are compared by id. For example, setting the pay currency to the receive
			// currency's id clears the pay currency.
			if (!EmptyUtil.isAnyoneEmpty(currency, recCurrency) && currency.getLong("id") == recCurrency.getLong("id")) {
				if (isPay) {
					this.getModel().setValue("currency", null);
				} else {
					this.getModel().setValue("reccurrency", null);
				}
			}
			boolean isShow = setControlBaseCurrencyRate();
			if (this.getModel().getValue("pricerule") == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择定价规则，否则无法计算当前汇率。", "RateSwapsEdit_1", "tmc-tm-formplugin"));
			} else {
				calCurrentRate1();
				if(isShow) {
					calCurrentRate2();
					calCurrentRate3();
				}
			}
		}
		// The edited leg's market is always cleared, so the user must pick a market that matches
		// the new currency.
		if (isPay) {
			this.getModel().setValue("market", null);
		} else {
			this.getModel().setValue("recmarket", null);
		}
	}
	
	private void priceRuleChangeEvt() {
		String swapType = (String) this.getModel().getValue("rateswaptype");
		// Markets are reconciled with the new rule before the rates are read, and the rates are
		// computed only for currency swaps.
		setMarketOnPriceRuleChanged();
		if (SwapTypeEnum.currency.getValue().equals(swapType)) {
			boolean isShow = setControlBaseCurrencyRate();
			if (this.getModel().getValue("pricerule") == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择定价规则，否则无法计算当前汇率。", "RateSwapsEdit_1", "tmc-tm-formplugin"));
			} else {
				calCurrentRate1();
				if(isShow) {
					calCurrentRate2();
					calCurrentRate3();
				}
			}
		}
	}
	
	/**当定价规则改变时，判断当前市场的值是否属于当前定价规则，不属于则取定价规则中对应币种的第一个市场  */
	private void setMarketOnPriceRuleChanged() {
		DynamicObject priceRule = (DynamicObject) this.getModel().getValue("pricerule");
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
		DynamicObject payMarket = (DynamicObject) this.getModel().getValue("market");
		DynamicObject recMarket = (DynamicObject) this.getModel().getValue("recmarket");
		DynamicObject recCurrency = (DynamicObject) this.getModel().getValue("reccurrency");
		Long newPayMarket = null;
		Long newRecMarket = null;
		DynamicObject priceRuleDb = priceRule == null ? null
				: TmcDataServiceHelper.loadSingle(priceRule.get("id"), "md_pricerule", "id,markets");
		if (priceRuleDb != null) {
			DynamicObjectCollection markets = priceRuleDb.getDynamicObjectCollection("markets");
			boolean isSamePayMarket = false;
			boolean isSameRecMarket = false;
			for (DynamicObject market : markets) {
				long marketId = market.getDynamicObject("fbasedataid").getLong("id");
				Long marketCurrency = market.getDynamicObject("fbasedataid").getDynamicObject("currency").getLong("id");
				if (currency != null && marketCurrency == currency.getLong("id")) {
					// Once the current market has been found in the list, later entries are
					// skipped for that leg. newPayMarket keeps only the first non-matching
					// candidate.
					if (payMarket != null && !isSamePayMarket) {
						if (marketId != payMarket.getLong("id")) {
							if (newPayMarket == null) {
								newPayMarket = marketId;
							}
						} else {
							isSamePayMarket = true;
						}
					}
				}
				if (recCurrency != null && marketCurrency == recCurrency.getLong("id")) {
					if (recMarket != null && !isSameRecMarket) {
						if (marketId != recMarket.getLong("id")) {
							if (newRecMarket == null) {
								newRecMarket = marketId;
							}
						} else {
							isSameRecMarket = true;
						}
					}
				}
			}
			if(!isSamePayMarket) {
				this.getModel().setValue("market", newPayMarket);
				this.getView().updateView("market");
			}
			if(!isSameRecMarket) {
				this.getModel().setValue("recmarket", newRecMarket);
				this.getView().updateView("recmarket");
			}
		}
	}
	
	/**计算当前汇率1*/
	private void calCurrentRate1() {
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
		DynamicObject recCurrency = (DynamicObject) this.getModel().getValue("reccurrency");
		DynamicObject priceRule = (DynamicObject) this.getModel().getValue("pricerule");
		if (!EmptyUtil.isAnyoneEmpty(currency, recCurrency, priceRule)) {
			// The pair is the receive currency over the pay currency and is looked up in the
			// rule's forex quote.
			String pair = recCurrency.getString("number") + "/" + currency.getString("number");
			DynamicObject fqInfo = priceRule.getDynamicObject("forexquote");
			ForexQuoteInfo forexQuoteInfo = MarketDataServiceHelper.getForexQuoteInfo(fqInfo.getLong("id"), pair, null, null);
			if (EmptyUtil.isNoEmpty(forexQuoteInfo)) {
				// When the quote's base currency is the receive currency, the sell price is used
				// as is. Otherwise the inverse of the buy price is taken to 10 decimals with
				// rounding mode 4 (half-up). For example, a buy price of 0.9 gives 1.1111111111.
				String quoteBaseNumber = forexQuoteInfo.getFxquote().split("/")[0];
				if (recCurrency.getString("number").equals(quoteBaseNumber)) {
					this.getModel().setValue("currentrate1", forexQuoteInfo.getSellPrice());
				} else {
					this.getModel().setValue("currentrate1", BigDecimal.ONE.divide(forexQuoteInfo.getBuyPrice(), 10, 4));
				}
			}
		}
	}
	
	/**计算当前汇率2*/
	private void calCurrentRate2() {
		DynamicObject recCurrency = (DynamicObject) this.getModel().getValue("reccurrency");
		Long orgId = (Long) ((DynamicObject) getModel().getValue("org")).getPkValue();
		Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(orgId);
		DynamicObject baseCurrency = BusinessDataServiceHelper.loadSingleFromCache(result.get("baseCurrencyID"), 
				"bd_currency", "number");
		DynamicObject priceRule = (DynamicObject) this.getModel().getValue("pricerule");
		if (!EmptyUtil.isAnyoneEmpty(baseCurrency,recCurrency, priceRule)) {
			// Same as calCurrentRate1, but the pair is the receive currency over the org's base
			// currency, read through the cached currency record.
			String pair = recCurrency.getString("number") + "/" + baseCurrency.getString("number");
			DynamicObject fqInfo = priceRule.getDynamicObject("forexquote");
			ForexQuoteInfo forexQuoteInfo = MarketDataServiceHelper.getForexQuoteInfo(fqInfo.getLong("id"), pair, null, null);
			if (EmptyUtil.isNoEmpty(forexQuoteInfo)) {
				String quoteBaseNumber = forexQuoteInfo.getFxquote().split("/")[0];
				if (recCurrency.getString("number").equals(quoteBaseNumber)) {
					this.getModel().setValue("currentrate2", forexQuoteInfo.getSellPrice());
				} else {
					this.getModel().setValue("currentrate2", BigDecimal.ONE.divide(forexQuoteInfo.getBuyPrice(), 10, 4));
				}
			}
		}
	}
	
	/**计算当前汇率3*/
	private void calCurrentRate3() {
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
		Long orgId = (Long) ((DynamicObject) getModel().getValue("org")).getPkValue();
		Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(orgId);
		DynamicObject baseCurrency = BusinessDataServiceHelper.loadSingleFromCache(result.get("baseCurrencyID"), 
				"bd_currency", "number");
		DynamicObject priceRule = (DynamicObject) this.getModel().getValue("pricerule");
		if (!EmptyUtil.isAnyoneEmpty(baseCurrency,currency, priceRule)) {
			// The pair is the pay currency over the org's base currency. The sell price is used as
			// is when the quote's base currency is the org base currency, and otherwise the
			// inverse of the buy price is taken.
			String pair = currency.getString("number") + "/" + baseCurrency.getString("number");
			DynamicObject fqInfo = priceRule.getDynamicObject("forexquote");
			ForexQuoteInfo forexQuoteInfo = MarketDataServiceHelper.getForexQuoteInfo(fqInfo.getLong("id"), pair, null, null);
			if (EmptyUtil.isNoEmpty(forexQuoteInfo)) {
				String quoteBaseNumber = forexQuoteInfo.getFxquote().split("/")[0];
				if (baseCurrency.getString("number").equals(quoteBaseNumber)) {
					this.getModel().setValue("currentrate3", forexQuoteInfo.getSellPrice());
				} else {
					this.getModel().setValue("currentrate3", BigDecimal.ONE.divide(forexQuoteInfo.getBuyPrice(), 10, 4));
				}
			}
		}
	}
	
	/**工作日历改变事件*/
	protected void workCalendarChangeEvt(Object oldVale) {
		// Only the adjusted end date depends on the calendar here, so nothing else is refreshed.
		setAdjustedEndDate();
	}
	
	/**付款金额变化时联动收款金额*/
	protected void amountChangeEvt() {
		BigDecimal amt = (BigDecimal) getModel().getValue("amount");
		// A rate swap copies the amount to the receive amount silently. A currency swap sets the
		// initial exchange amount, which the initexamount handler stores as an absolute value, and
		// the final exchange as its negative. For example, 1000 gives initial 1000 and final
		// -1000.
		if (isRate()) {
			TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(),"recamount",amt);
		} else {
			getModel().setValue("initexamount",amt);
			TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(),"endexamount",amt.negate());
		}
		// The remaining business amount always follows the pay amount, and the nominal rate is
		// recomputed last.
		getModel().setValue("bizrestamt", amt);
		calExchangeRate();
	} 
	
	/**收款金额变化时联动付款金额*/
	protected void recAmountChangeEvt() {
		BigDecimal amt = (BigDecimal) getModel().getValue("recamount");
		// Receive-side mirror of amountChangeEvt: 1000 gives an initial exchange of -1000 and a
		// final exchange of 1000. bizrestamt is not touched here.
		if (isRate()) {
			TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(),"amount",amt);
		} else {
			getModel().setValue("recinitexamount",amt.negate());
			TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(),"recendexamount",amt);
		}
		calExchangeRate();
	}
	
	/**设置前端/末端付息日期按估值日期/到期日期设置控制日期区间*/
	protected void setControlStubDate(boolean isPay) {
		DateEdit firstDate = isPay ? (DateEdit)this.getView().getControl("firstpaycopdate") : (DateEdit)this.getView().getControl("recfirstpaycopdate");
		DateEdit penuDate = isPay ? (DateEdit)this.getView().getControl("penupaycopdate") : (DateEdit)this.getView().getControl("recpenupaycopdate");
		Date valueDate = isPay ? (Date)getModel().getValue("valuedate") : (Date)getModel().getValue("recvaluedate");
		Date endDate = (Date)getModel().getValue("enddate");
		if(EmptyUtil.isNoEmpty(valueDate)) {
			firstDate.setMinDate(TcDateUtils.getNextDay(valueDate,1));
			penuDate.setMinDate(TcDateUtils.getNextDay(valueDate, 1));
		}
		if(EmptyUtil.isNoEmpty(endDate)) {
			firstDate.setMaxDate(TcDateUtils.getLastDay(endDate, 1));
			penuDate.setMaxDate(TcDateUtils.getLastDay(endDate, 1));
		}
		
	}
	
	protected void setControlBeforeInitDate(boolean isPay) {
		// The before-init date may not be later than the leg's value date. An empty value date is
		// passed through as the maximum as it is.
		DateEdit edit = isPay ? (DateEdit)this.getView().getControl("beforeinitdate") : (DateEdit)this.getView().getControl("recbeforeinitdate");
		Date valueDate = isPay ? (Date)getModel().getValue("valuedate") : (Date)getModel().getValue("recvaluedate");
		edit.setMaxDate(valueDate);
	}
	
}
