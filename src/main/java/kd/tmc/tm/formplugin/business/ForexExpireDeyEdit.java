/*
 * Drives an expiry-delivery form opened from a forex trade, filling default dates, exchange rates
 * and profit/loss fields and bounding the date pickers by product: spot, forward or swap. On load,
 * beforeBindData picks the product from the source entity type, runs its defaulting only for new
 * bills, then its control setup. Later edits go through propertyChanged, which picks the product
 * from the trade bill's protecttype and recomputes the execution rate, P/L amount and
 * base-currency P/L. The trade bill held in the "tradebill" field is shared state read by almost
 * every method. Forwards and swaps both compute P/L through setPlAmt_ForexFwd.
 */
package kd.tmc.tm.formplugin.business;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.helper.BusinessBillHelper;
import kd.tmc.tm.common.helper.PlHelper;

/**
 * Builds on BizBillEdit for getSrcEntityType, isBetween, calPlAmtWithPlCurrency, calBaseAmt_PL,
 * setBaseInfo_PL, initControl_PL and isShowVoucherPlPanel.
 */
public class ForexExpireDeyEdit extends BizBillEdit {

	/**
	 * The three checks compare against distinct values, so at most one product branch runs; any
	 * other source type gets only the superclass binding.
	 */
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		String srcEntityType = this.getSrcEntityType();
		if ("tm_forex".equals(srcEntityType)) {
			// 外汇即期
			this.initDefault_Forex();
			this.initControl_Forex();
			// 损益显示哪行
			this.controlPl_Forex();
		}

		if ("tm_forex_forward".equals(srcEntityType)) {
			// 外汇远期
			this.initDefault_ForexFwd();
			this.initControl_ForexFwd();
		}

		if ("tm_forex_swaps".equals(srcEntityType)) {
			// 外汇掉期
			this.initDefault_ForexSwap();
			this.initControl_ForexSwap();
		}
	}
	
	

	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);

		String propName = args.getProperty().getName();
		// Every change event reads tradebill and its protecttype before the switch, so the form
		// needs both set even for fields with no case below.
		DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");
		DynamicObject protectType = tradebill.getDynamicObject("protecttype");
		String operate = (String) this.getModel().getValue("operate");
		switch (propName) {
			case "exrate_src":
			case "execexrate":
			case "bizamt1":
				// Forwards always recompute P/L when a rate or amount changes; swaps only when
				// PlHelper says this bill and operation carry P/L; spot trades are not recomputed
				// here.
				if (ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id")))
					// 外汇远期
					this.setPlAmt_ForexFwd();
				if (ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id"))
						&& PlHelper.isNeedPl_ForexSwapExpireDey(tradebill.getLong("id"), operate))
					// 外汇掉期
					this.setPlAmt_ForexFwd();
				break;
			case "plamt":
			case "baseexrate":
				// Both the P/L amount and the base rate feed the base-currency P/L, so a change to
				// either keeps baseplamt in step.
				getModel().setValue("baseplamt", this.calBaseAmt_PL());
				break;
			case "bizdate":
				// 业务日期变化，汇率也会变化
				Date bizDate = (Date)this.getModel().getValue("bizdate");
				if (ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))) {
					// 远期,带出汇率
					BigDecimal exRate = BusinessBillHelper.getExRate((DynamicObject) tradebill, bizDate, null, false);
					this.getModel().setValue("execexrate", exRate);
				}
				if (ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id"))
						&& PlHelper.isNeedPl_ForexSwapExpireDey(tradebill.getLong("id"), operate)) {
					// 掉期到期交割，带出汇率
					BigDecimal exRate = BusinessBillHelper.getExRate((DynamicObject) tradebill, bizDate, null,
							BusinessBillHelper.isSwapFar(operate));
					this.getModel().setValue("execexrate", exRate);
				}
				break;
			case "bizrecordid":
				// Picking another source record reruns the full defaulting and control setup for
				// the product, whatever the form status, unlike the load path which defaults only
				// new bills.
				if (ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))) {
					this.setDefault_ForexFwd();
					this.initControl_ForexFwd();
				}
				if (ProductTypeEnum.FOREXSPOT.getId().equals(protectType.getString("id"))) {
					this.setDefault_Forex();
					this.initControl_Forex();
				}
				if (ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id"))) {
					this.setDefault_ForexSwap();
					this.initControl_ForexSwap();
				}
				break;
		}
		
		
	}

	/**
	 * 
	 *外汇远期/掉期-损益金额
	 */
	private void setPlAmt_ForexFwd() {
		// P/L comes from the execution rate against the source rate, in the P/L currency; a swap
		// far leg flips the sign, so a computed 500 is stored as -500.
		BigDecimal execExrate = (BigDecimal) this.getModel().getValue("execexrate");
		BigDecimal spotExrate = (BigDecimal) this.getModel().getValue("exrate_src");
		// 利用损益币种损益金额
		BigDecimal plAmt = this.calPlAmtWithPlCurrency(execExrate, spotExrate);
		String operate = (String) this.getModel().getValue("operate");
		// “远期”方向取负数
		if (BusinessBillHelper.isSwapFar(operate))
			plAmt = plAmt.negate();
		this.getModel().setValue("plamt", plAmt);
	}
	// ---------------外汇远期--------------
	/**
	 * 初始默认值
	 */
	private void initDefault_ForexFwd() {
		// Only a newly created bill gets defaults, so opening a saved bill keeps its stored dates
		// and rates.
		if (OperationStatus.ADDNEW.getValue() == this.getView().getFormShowParameter().getStatus().getValue()) {
			this.setDefault_ForexFwd();
		}
	}
	/**
	 * 设置默认值
	 */
	private void setDefault_ForexFwd() {
		DynamicObject tradebill = (DynamicObject) this.getModel().getValue("tradebill");
		// 到期交割日期
		Date curDate = TcDateUtils.getCurrentDate();
		Date endDateSrc = (Date) this.getModel().getValue("enddate_src");
		// A non-empty enddate_src means the source gives a delivery date range; otherwise date_src
		// is the single delivery date.
		boolean isDateRange = !EmptyUtil.isEmpty(endDateSrc);
		if (isDateRange) {
			// 日期区间
			if (isBetween(curDate, (Date) this.getModel().getValue("bizdate_src"), endDateSrc, false))
				TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "bizdate", curDate);
			else
				TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "bizdate", null);
			// 交割日期默认为空
			this.getModel().setValue("deliverydate", null);
		}
		else {
			// In the single-date case the business date window runs from bizdate_src to date_src,
			// and date_src also becomes the default delivery date.
			Date maxDate = (Date) this.getModel().getValue("date_src");
			// 业务日期必须在可操作范围内
			if (isBetween(curDate, (Date) this.getModel().getValue("bizdate_src"), maxDate, false))
				this.getModel().setValue("bizdate", curDate);
			else
				this.getModel().setValue("bizdate", null);

			this.getModel().setValue("deliverydate", maxDate);
		}
		// 执行汇率，获取汇率表
		Date bizdate = (Date)this.getModel().getValue("bizdate");
		// bizdate may be null here when today fell outside the window; it is passed to the rate
		// lookup as is.
		BigDecimal exRate = BusinessBillHelper.getExRate((DynamicObject) tradebill, bizdate, null, false);
		this.getModel().setValue("execexrate", exRate);

		// 损益币种：差额交割取结算币种，其他取卖出币种
		if (DeliveryWayEnum.non_deliverable.getValue().equals(tradebill.get("deliveryway")))
			this.getModel().setValue("plcurrency", tradebill.get("settlecurrency"));
		else
			this.getModel().setValue("plcurrency", tradebill.get("sellcurrency"));
		// 损益金额：原币币对执行汇率-市价
		this.setPlAmt_ForexFwd();
		// 初始化币种和汇率
		this.setBaseInfo_PL(tradebill);
	}
	/**
	 * 初始化控件
	 */
	private void initControl_ForexFwd() {
		// 业务日期可编控制
		this.setControl_BizDate_ForexFwd();
		// 损益结算日隐藏
		this.getView().setVisible(false, new String[] { "plsettledate" });
		
		// Shared P/L control setup runs last, after the date limits and the hidden settle-date
		// field.
		this.initControl_PL();
	}
	/**
	 * 业务日期可编控制
	 */
	private void setControl_BizDate_ForexFwd() {
		DateEdit bizDateEdit = (DateEdit) this.getView().getControl("bizdate");
		DateEdit bedeyDateEdit = (DateEdit) this.getView().getControl("deliverydate");
		// 业务日期可编范围：交易起息日 至 到期交割日期
		Date bizdate = (Date) this.getModel().getValue("bizdate_src");
		if (EmptyUtil.isNoEmpty(this.getModel().getValue("enddate_src"))) {
			// 日期区间
			Date minDate = (Date) this.getModel().getValue("date_src");
			Date maxDate = (Date) this.getModel().getValue("enddate_src");
			// Range case: business date is limited to bizdate_src through enddate_src, and
			// delivery may not precede the range start date_src.
			bizDateEdit.setMinDate(bizdate);
			bizDateEdit.setMaxDate(maxDate);
			// 到期交割日不早于开始日期
			bedeyDateEdit.setMinDate(minDate);
		}
		else {
			// 具体日期
			Date maxDate = (Date) this.getModel().getValue("date_src");
			// Single-date case: business date runs from bizdate_src to date_src, and delivery may
			// not be earlier than date_src.
			bizDateEdit.setMinDate(bizdate);
			bizDateEdit.setMaxDate(maxDate);
			// 到期交割日不早于该日期
			bedeyDateEdit.setMinDate(maxDate);
		}
	}

	// ---------------外汇即期--------
	/**
	 * 初始化控件
	 */
	private void initControl_Forex() {
		DynamicObject tradebill = (DynamicObject) this.getModel().getValue("tradebill");
		// 业务日期可编范围：交易起息日 至 交割日期
		Date bizdate = (Date) this.getModel().getValue("bizdate_src");
		// For spot trades the window ends at the trade bill's own settledate rather than a source
		// date field.
		Date settledate = tradebill.getDate("settledate");
		
		DateEdit bizdateEdit = (DateEdit) this.getView().getControl("bizdate");
		bizdateEdit.setMinDate(bizdate);
		bizdateEdit.setMaxDate(settledate);
		// 交割日期可编范围：不早于交易单交割日期
		DateEdit deyEdit = (DateEdit) this.getView().getControl("deliverydate");
		deyEdit.setMinDate(settledate);
	}
	
	/**
	 * Chooses which P/L area to show by comparing the organisation's base currency with the
	 * trade's buy and sell currencies.
	 */
	private void controlPl_Forex() {
		DynamicObject tradebill = (DynamicObject) this.getModel().getValue("tradebill");
		// 获取账套的本位币币种
		Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(tradebill.getDynamicObject("org").getLong("id"));
		Long basecurrencyId = (Long) result.get("baseCurrencyID");
		// 获取交易单的币别和买卖币种
		DynamicObject buyCurrency = tradebill.getDynamicObject("currency");
		DynamicObject sellCurrency = tradebill.getDynamicObject("sellcurrency");
		long buyCurrencyId = buyCurrency.getLong("id");
		long sellCurrencyId = sellCurrency.getLong("id");
		// Example: base CNY with a USD/EUR trade matches neither, so isplconfirm is hidden; with
		// USD/CNY one side matches, so the fp_pnl panel is hidden instead.
		if (basecurrencyId.longValue() != buyCurrencyId && basecurrencyId.longValue() != sellCurrencyId) {
			this.getView().setVisible(Boolean.FALSE, new String[] {"isplconfirm"});
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] {"fp_pnl"});
		}
	}
	
	/**
	 * 初始默认值
	 */
	private void initDefault_Forex() {
		if (OperationStatus.ADDNEW.getValue() == this.getView().getFormShowParameter().getStatus().getValue()) {
			this.setDefault_Forex();
		}
	}
	/**
	 * 设置默认值
	 */
	private void setDefault_Forex() {
		DynamicObject tradebill = (DynamicObject) this.getModel().getValue("tradebill");
		// 到期交割日期=交易单的settledate
		Date settledate = tradebill.getDate("settledate");
		Date curDate = TcDateUtils.getCurrentDate();
		// 业务日期必须在可操作范围内
		if (isBetween(curDate, (Date) this.getModel().getValue("bizdate_src"), settledate, false))
			this.getModel().setValue("bizdate", curDate);
		else
			this.getModel().setValue("bizdate", null);
		
		// Delivery defaults to the trade's settledate, the same date that capped the business date
		// above.
		this.getModel().setValue("deliverydate", tradebill.getDate("settledate"));
		Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(tradebill.getDynamicObject("org").getLong("id"));
		Long basecurrencyId = (Long) result.get("baseCurrencyID");
		DynamicObject buyCurrency = tradebill.getDynamicObject("currency");
		DynamicObject sellCurrency = tradebill.getDynamicObject("sellcurrency");
		long buyCurrencyId = buyCurrency.getLong("id");
		long sellCurrencyId = sellCurrency.getLong("id");
		// Repeats the fp_pnl hiding rule from controlPl_Forex so it also holds after a source
		// record change.
		if (basecurrencyId.longValue() == buyCurrencyId || basecurrencyId.longValue() == sellCurrencyId) {
			this.getView().setVisible(Boolean.FALSE, new String []{"fp_pnl"});
		}
		// 初始化币种和汇率
		this.setBaseInfo_PL(tradebill);
	}
	
	
	// --------------外汇掉期----------------
	/**
	 * 初始默认值
	 */
	private void initDefault_ForexSwap() {
		if (OperationStatus.ADDNEW.getValue() == this.getView().getFormShowParameter().getStatus().getValue()) {
			this.setDefault_ForexSwap();
		}
	}
	/**
	 * 设置默认值
	 */
	private void setDefault_ForexSwap() {
		DynamicObject tradebill = (DynamicObject) this.getModel().getValue("tradebill");
		// 到期交割日期=date_src
		Date delveryDate = (Date) this.getModel().getValue("date_src");
		Date curDate = TcDateUtils.getCurrentDate();
		// 业务日期必须在可操作范围内
		if (isBetween(curDate, (Date) this.getModel().getValue("bizdate_src"), delveryDate, false))
			this.getModel().setValue("bizdate", curDate);
		else
			this.getModel().setValue("bizdate", null);
		
		this.getModel().setValue("deliverydate", delveryDate);
		Date bizdate = (Date)this.getModel().getValue("bizdate");
		String operate = (String) this.getModel().getValue("operate");
		// 掉期到期是否需要损益
		if (PlHelper.isNeedPl_ForexSwapExpireDey(tradebill.getLong("id"), operate)) {
			// 执行汇率-远期汇率
			BigDecimal exRate = BusinessBillHelper.getExRate((DynamicObject) tradebill, bizdate, null, BusinessBillHelper.isSwapFar(operate));
			this.getModel().setValue("execexrate", exRate);
			// 损益币种
			this.getModel().setValue("plcurrency", tradebill.get("sellcurrency"));
			// 损益金额
			this.setPlAmt_ForexFwd();
		}
		// 初始化币种和汇率
		this.setBaseInfo_PL(tradebill);
	}
	
	/**
	 * 初始条件控制
	 */
	private void initControl_ForexSwap() {
		// 业务日期可编控制
		this.setControl_BizDate_ForexSwap();
		// 远期交割日控制
		Date adjSettleDate = (Date) this.getModel().getValue("date_src");
		DateEdit deyDateEdit = (DateEdit) this.getView().getControl("deliverydate");
		deyDateEdit.setMinDate(adjSettleDate);
		// 损益结算日隐藏
		this.getView().setVisible(false, new String[] { "plsettledate" });
		
		DynamicObject tradebill = (DynamicObject) this.getModel().getValue("tradebill");
		String op = (String) this.getModel().getValue("operate");
		// 是否需要损益
		Boolean isNeedPl = PlHelper.isNeedPl_ForexSwapExpireDey(tradebill.getLong("id"), op);
		// With P/L the two fieldsetpanelap panels are shown and P/L controls set up; without it, a
		// set basecurrency that isShowVoucherPlPanel accepts hides isplconfirm and
		// fieldsetpanelap2, and any other case hides fp_pnl.
		if (isNeedPl) {
			this.getView().setVisible(Boolean.TRUE, new String[] {"fieldsetpanelap", "fieldsetpanelap2"});
		} else {
			DynamicObject localCurrency = (DynamicObject)this.getModel().getValue("basecurrency");
			if ((localCurrency != null) && (this.isShowVoucherPlPanel(tradebill, localCurrency.getLong("id")))) {
				this.getView().setVisible(Boolean.FALSE, new String[] {"isplconfirm", "fieldsetpanelap2"});
			} else {
				this.getView().setVisible(Boolean.FALSE, new String[] {"fp_pnl"});
			}
		}
		if (isNeedPl)
			this.initControl_PL();
	}
	
	/**
	 * 业务日期可编控制
	 */
	private void setControl_BizDate_ForexSwap() {
		Date delveryDate = (Date) this.getModel().getValue("date_src");
		Date bizDate = (Date) this.getModel().getValue("bizdate_src");
		DateEdit dateEdit = (DateEdit) this.getView().getControl("bizdate");
		// The business date window bizdate_src to date_src matches the clamp used in
		// setDefault_ForexSwap.
		dateEdit.setMinDate(bizDate);
		dateEdit.setMaxDate(delveryDate);
	}
}
