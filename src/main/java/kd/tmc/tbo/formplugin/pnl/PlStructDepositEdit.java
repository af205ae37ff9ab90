/*
 * Keeps a structured-deposit profit/loss bill's calculation date, reference rate and amount fields
 * in step, but only when the bill's trade type number matches the structured-deposit product.
 * Binding limits the calculation date to the trade bill's value and settle dates. Binding also
 * locks "type" once the trade bill is finished. A refresh copies the last observation date and the
 * rate of cash flow "2". Changes to the date, rate or type recompute floatplamt. Type "AC" gives
 * one day's amortization at a bisection-found daily-compounded rate, and any other type gives
 * simple accrual.
 */
package kd.tmc.tbo.formplugin.pnl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;

/**
 * <p>
 * 结构性存款浮动损益
 **/
public class  PlStructDepositEdit extends AbstractBillPlugIn {
	
	// 实体
	private static final String TM_STRUCTDEPOSIT = "tm_structdeposit";  // 结构性存款交易单
	private static final String TM_CASHFLOW = "tm_cashflow";  // 现金流
	
	
	@Override
	public void afterBindData(EventObject e) {
		// Returning before super means that for other trade types none of the base binding logic
		// runs either.
		if (!validateProductType()) { return; }
		super.afterBindData(e);
		
		setColumnsNameByType();  // 设置控件显示名称
		
		TmcViewInputHelper.registerMustInput(this.getView(), true,"type");  // 设置字段"type"为必填
		
		// 从交易单取【起息日】、【到期日】和单据状态，计算日限制在两者之间
		Object pk = ((DynamicObject) getModel().getValue("tradebill")).getPkValue();
		// Only intdate, settledate and billstatus are read, so this lightweight query suffices
		// here, unlike the full cached load used for refresh and calculation.
		DynamicObject tradeBill = QueryServiceHelper.queryOne(TM_STRUCTDEPOSIT, "intdate,settledate,billstatus", new QFilter("id", "=", pk).toArray());
		
		// 交易单状态为【完成】时，类型不可编辑
		this.getView().setEnable(!TcBillStatusEnum.FINISH.getValue().equals(tradeBill.get("billstatus")), "type");
		
		// The picker bounds keep the calculation date within the deposit's life, so the day counts
		// used later stay between zero and the term.
		DateEdit calcDate = (DateEdit) this.getView().getControl("floatplamtcalcdate");  // 浮动损益计算日
		calcDate.setMinDate(tradeBill.getDate("intdate"));  // 起息日
		calcDate.setMaxDate(tradeBill.getDate("settledate"));  // 到期日
	}
	
	
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		if (!validateProductType()) { return; }
		super.afterDoOperation(args);
		
		String operateKey = args.getOperateKey();  // 获取操作key
		if ("refresh".equals(operateKey)) {  // 刷新
			refresh_structDeposit();
		}
	}
	
	/**
	 * 刷新数据：设置【上一观察日】、【参考汇率】、【计算日】，并重算【浮动损益】
	 */
	private void refresh_structDeposit() {
		// 从交易单上选择的 tm_structdeposit
		DynamicObject tradeBill = BusinessDataServiceHelper.loadSingleFromCache(((DynamicObject) getModel().getValue("tradebill")).getPkValue(), TM_STRUCTDEPOSIT);
		// zoneobsdate needs the full cached entity, which is why loadSingleFromCache is used
		// rather than the narrow query in afterBindData.
		getModel().setValue("lastobsdate", tradeBill.get("zoneobsdate"));  // 设置字段【上一观察日】
		
		QFilter filterCashFlow = new QFilter("billid", "=", tradeBill.getPkValue());
		// All cash flows of the trade bill are loaded; get() below throws a KDBizException if none
		// has billno "2".
		DynamicObject[] cashFlows = TmcDataServiceHelper.load(TM_CASHFLOW, "billno,cfpayamount,entrys.cfuserate", new QFilter[] {filterCashFlow});
		
		DynamicObject cashFlow2 = get(cashFlows, "2");  // 编号为2的现金流
		// Only the first entry of cash flow "2" supplies the annual rate.
		DynamicObject cashFlow2_1 = (DynamicObject) ((DynamicObjectCollection) cashFlow2.get("entrys")).get(0);  // 现金流分录明细上的【现金流年化利率】
		
		// 参考汇率 = 现金流2的年化利率
		getModel().setValue("referexrate", cashFlow2_1.get("cfuserate"));
		
		// 计算日 默认当前日期
		getModel().setValue("floatplamtcalcdate", new Date()); 
		
		// 重算损益账面金额
		getModel().setValue("floatplamt", calcFloatPlAmt_StructDeposit());
	}
	
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if (!validateProductType()) { return; }
		super.propertyChanged(e);
		
		String name = e.getProperty().getName();
		// Date and rate changes only recompute; a type change also relabels the three fields,
		// because "AC" and the float type share them.
		switch (name) {
		case "floatplamtcalcdate":  // 浮动损益计算日
		case "referexrate":  // 参考汇率
			getModel().setValue("floatplamt", calcFloatPlAmt_StructDeposit());  // 损益账面金额
			break;

		case "type":  // 类型
			setColumnsNameByType();  // 根据类型修改控件显示名字
			getModel().setValue("floatplamt", calcFloatPlAmt_StructDeposit());  // 损益账面金额
			break;
		default :
			break;
		}
	}
	
	/**
	 * 根据类型修改控件显示名字
	 */
	private void setColumnsNameByType() {
		Object type = this.getModel().getValue("type");  // 类型
		if (EmptyUtil.isEmpty(type)) {return;}  // 初始为空
		
		// Only the exact value "AC" selects the amortization captions; every other non-empty type
		// gets the floating captions.
		if ("AC".equals(type)) {  // (利息摊销)
			((FieldEdit) this.getView().getControl("floatplamtcalcdate")).setCaption(new LocaleString(ResManager.loadKDString("利息摊销计算日", "PlStructDepositEdit_0", 
					"tmc-tm-formplugin", new Object[0])));
			((FieldEdit) this.getView().getControl("floatplamt")).setCaption(new LocaleString(ResManager.loadKDString("利息摊销", "PlStructDepositEdit_1", 
					"tmc-tm-formplugin", new Object[0])));
			((FieldEdit) this.getView().getControl("floatpllocalamt")).setCaption(new LocaleString(ResManager.loadKDString("折本位币利息摊销", "PlStructDepositEdit_2", 
					"tmc-tm-formplugin", new Object[0])));
		} else {
			((FieldEdit) this.getView().getControl("floatplamtcalcdate")).setCaption(new LocaleString(ResManager.loadKDString("浮动损益计算日", "PlStructDepositEdit_3", 
					"tmc-tm-formplugin", new Object[0])));
			((FieldEdit) this.getView().getControl("floatplamt")).setCaption(new LocaleString(ResManager.loadKDString("浮动损益", "PlStructDepositEdit_4", 
					"tmc-tm-formplugin", new Object[0])));
			((FieldEdit) this.getView().getControl("floatpllocalamt")).setCaption(new LocaleString(ResManager.loadKDString("折本位币浮动损益", "PlStructDepositEdit_5", 
					"tmc-tm-formplugin", new Object[0])));
		}
	}
	
	
	/**
	 * 计算损益账面金额，交易单已完成时为0
	 */
	private BigDecimal calcFloatPlAmt_StructDeposit() {
		DynamicObject tradeBill = BusinessDataServiceHelper.loadSingleFromCache(((DynamicObject) getModel().getValue("tradebill")).getPkValue(), TM_STRUCTDEPOSIT);
		// 交易单 单据状态（billstatus）= FINISH（完成）时，损益账面金额为0
		if (TcBillStatusEnum.FINISH.getValue().equals(tradeBill.get("billstatus"))) {
			// A finished trade bill yields zero for both types, before any cash flow is loaded.
			return BigDecimal.ZERO;
		}
		
		if ("AC".equals(getModel().getValue("type"))) {  // (利息摊销)
			return calcFloatPlAmt_StructDeposit_Amortization(tradeBill);
		} else {  // 浮动
			return calcFloatPlAmt_StructDeposit_Float(tradeBill);
		}
	}
	
	/**
	 * (浮动)计算损益账面金额 = 本金 * 参考汇率 * 天数 / (100 * 年基准天数)
	 */
	private BigDecimal calcFloatPlAmt_StructDeposit_Float(DynamicObject tradeBill) {
		// days stays 0 when no calculation date is set, so the result is zero.
		int days = 0;  // 起息日 到 计算日的天数
		
		Date intDate = tradeBill.getDate("intdate");  // 起息日 
		Date calcDate = (Date) getModel().getValue("floatplamtcalcdate");  // 浮动损益计算日
		
		if (calcDate != null) {
			days = TcDateUtils.getDiffDays(intDate, calcDate);
		}
		
		// The year basis uses the current calendar year, not the year of the trade dates.
		int yrBasis = TradeBusinessHelper.getBasis_YearDay(Calendar.getInstance().get(Calendar.YEAR), BasisEnum.valueOf(tradeBill.getString("basis")));
		// Example: amount 1,000,000, rate 3.5, 90 days, basis 360 gives 315,000,000 / 36,000 =
		// 8750. In this divide overload the 4 is the legacy rounding mode ROUND_HALF_UP, and the
		// quotient keeps the dividend's scale.
		return tradeBill.getBigDecimal("amount")  // 本金
				.multiply((BigDecimal) getModel().getValue("referexrate"))   // 参考汇率
				.multiply(new BigDecimal(days))
				.divide(new BigDecimal("100").multiply(new BigDecimal(yrBasis)), 4);
	}
	
	/**
	 * (利息摊销)计算损益账面金额
	 * 以内部收益率按日复利，返回持有k天时当日的摊销金额
	 */
	private BigDecimal calcFloatPlAmt_StructDeposit_Amortization(DynamicObject tradeBill) {
		Date floatplamtcalcdate = (Date) getModel().getValue("floatplamtcalcdate");  // 浮动损益计算日
		// Without a calculation date there is no holding period, so zero is returned.
		if (floatplamtcalcdate == null) {
			return BigDecimal.ZERO;
		}
		
		int k = TcDateUtils.getDiffDays(tradeBill.getDate("intdate"),
		          floatplamtcalcdate);  // k为持有天数 起息日到计算日
		
		int n = TcDateUtils.getDiffDays(tradeBill.getDate("intdate"),tradeBill.getDate("settledate"));  // n为天数 - 起息日到到期日
		
		QFilter filterCashFlow = new QFilter("billid", "=", tradeBill.getPkValue());
		DynamicObject[] cashFlows = TmcDataServiceHelper.load(TM_CASHFLOW, "billno,cfpayamount,entrys.cfuserate,entrys.cfperioddays", new QFilter[] {filterCashFlow});
		
		// Fewer or more than three cash flows give zero rather than an error.
		if (cashFlows.length != 3) {  // 需恰好三条现金流
			return BigDecimal.ZERO;
		}
		
		DynamicObject cashFlow2 = get(cashFlows, "2");  // 编号为2的现金流
		DynamicObject cashFlow2_1 = (DynamicObject) ((DynamicObjectCollection) cashFlow2.get("entrys")).get(0);  // 现金流分录明细上的【现金流年化利率】
		DynamicObject cashFlow3 = get(cashFlows, "3");  // 编号为3的现金流
		
		// Principal comes from cash flow "3"'s pay amount, not from the trade bill's amount field.
		BigDecimal amount = cashFlow3.getBigDecimal("cfpayamount");  // 本金
		int cfPeriodDays = cashFlow2_1.getInt("cfperioddays");
		int yrBasis = TradeBusinessHelper.getBasis_YearDay(Calendar.getInstance().get(Calendar.YEAR), BasisEnum.valueOf(tradeBill.getString("basis")));
		
		// These guards also keep n and k positive for the bisection and day loops below.
		if (n <= 0 ||  // 天数 - 起息日到到期日
			k <= 0 ||  // k为持有天数 起息日到计算日
			amount.compareTo(BigDecimal.ZERO) <= 0 ||  // 本金
			cfPeriodDays == 0
			) {
			return BigDecimal.ZERO;
		}
		
		// 参考汇率
		BigDecimal referExRate = (BigDecimal) getModel().getValue("referexrate");
		// 利息 = 本金 * 参考汇率 * 付息周期天数 / 年基准天数 / 100
		BigDecimal interest = amount.multiply(referExRate)
				.multiply(new BigDecimal(cfPeriodDays)).divide(new BigDecimal(yrBasis), 10, RoundingMode.HALF_UP)
				.divide(new BigDecimal(100), 10, RoundingMode.HALF_UP);
		// 到期本息和
		BigDecimal CCB_n = amount.add(interest);
		
		BigDecimal ytm;
		
		// This simple-interest annual rate is an upper bound. Daily compounding at that same rate
		// ends above CCB_n, so the true rate lies between 0 and this value. With the numbers above
		// and n = 180, it comes to about 0.035, a fraction and not a percent.
		ytm = interest.divide(amount, 10, RoundingMode.HALF_UP).divide(new BigDecimal(n), 10, RoundingMode.HALF_UP).multiply(new BigDecimal("365"));  // 收益率上限：interest/amount/n*365
		
		
		// Bisection finds the annual rate whose n-day daily compounding of the principal reaches
		// CCB_n.
		ytm = internalRateOfReturn(amount, CCB_n, n, ytm);  // 内部收益率i
		
		
		// 返回持有k天时的摊销金额
		return calcAMk(ytm, amount, k);
	}
	
	/**
	 * 二分法计算内部收益利率
	 * @param b0   期初现值 
	 * @param bt  期末终值
	 * @param n   业务天数
	 * @param guess 收益率上限
	 * @return irr 内部收益利率
	 */
	private BigDecimal internalRateOfReturn( BigDecimal b0, BigDecimal bt, int n, BigDecimal guess){
		// The search stops after at most 100 halvings or when the computed end value is within
		// 1e-10 of bt.
		int maxTimes = 100;
		BigDecimal diffMin = new BigDecimal("0.0000000001");
		BigDecimal irrMin = BigDecimal.ZERO;
		BigDecimal irrMax = guess;
		int count = 0;  // 循环计数器
		BigDecimal bt_calc; // 计算的期末值
		BigDecimal irr; // 内部收益利率 
		do {
			// The midpoint is rounded to 10 decimals, so after enough halvings it can equal a
			// bound; the equality checks below then stop the loop.
			irr = irrMin.add(irrMax).divide(new BigDecimal(2), 10, RoundingMode.HALF_UP); // 最小收益利率和最大收益利率相加之后/2 
			bt_calc = calcCCB(irr, b0, n);  // 生成在i%条件下的复利终值
			BigDecimal diff = bt_calc.subtract(bt); // 两个期末值相减
			if (diff.abs().compareTo(diffMin) <= 0) {
				break;
			} else if (diff.compareTo(BigDecimal.ZERO) > 0) {
				if (irrMax.compareTo(irr) == 0) {
					break;
				}
				irrMax = irr;
			} else {
				if (irrMin.compareTo(irr) == 0) {
					break;
				}
				irrMin = irr;
			}
		} while ((++count) != maxTimes);
		
		// The last midpoint is returned even when the tolerance was not reached.
		return irr;
	}
	
	
	/**
	 * 计算年化利率为i的复利终值
	 * 一年按365天，按日复利n天
	 * @param i 年化利率
	 * @param b0  期初现值
	 * @param n   n天
	 * @return 复利终值
	 */
	private BigDecimal calcCCB(BigDecimal i, BigDecimal b0, int n) {
		// The end value is the principal after n days of daily compounding.
		return calCCBAndAM(i, b0, n).get("CCB");
	}
	
	
	/**
	 * 计算年化利率为i的在第k天对应的摊销
	 * @param i 年化利率
	 * @param b0  期初现值
	 * @param k   k天
	 * @return 第k天摊销金额
	 */
	private BigDecimal calcAMk(BigDecimal i, BigDecimal b0, int k) {
		// The amount for day k is the interest accrued on day k alone, not the running total.
		return calCCBAndAM(i, b0, k).get("AM");
	}
	

	/**
	 * Each day adds i × balance / 365, kept at 18 decimals, to the balance. Example: i = 0.0365,
	 * b0 = 1000 and n = 2 give AM 0.1 and balance 1000.1 on day 1, then AM 0.10001 and balance
	 * 1000.20001. For n = 0 the map holds b0 and zero.
	 */
	private Map<String, BigDecimal> calCCBAndAM(BigDecimal i, BigDecimal b0, int n) {
		BigDecimal actual_365 = new BigDecimal("365");
		BigDecimal AM = BigDecimal.ZERO;  // 第k天摊销金额
		
		
		BigDecimal CCB = b0;  // 期初现值
		for (int k = 0; k < n; k++) {
			AM = i.multiply(CCB).divide(actual_365, 18, RoundingMode.HALF_UP);  // 计算第k+1天摊销金额
			CCB = CCB.add(AM);    // 第k+1天复利终值
		}
		
		Map<String, BigDecimal> result = new HashMap<String,BigDecimal>();
		result.put("CCB", CCB);
		result.put("AM", AM);
		return result;
	}
	

	
	/**
	 * 取交易现金流，标志编号为指定值。
	 */
	private DynamicObject get(DynamicObject[] cashFlows, String billNo) {
		// The first cash flow with the matching billno wins; later duplicates are ignored.
		for (DynamicObject cashFlow : cashFlows) {
			if (billNo.equals(cashFlow.get("billno"))) {
				return cashFlow;
			}
		}
		// The missing number is formatted into the localized message, and the exception aborts the
		// calling event.
		throw new KDBizException(
				ResManager.loadKDString("编号为%s的现金流数据不存在。", "PlStructDepositEdit_6", "tmc-tm-formplugin", new Object[] {billNo}));
	}
	
	private boolean validateProductType() {
		// The trade type reference is read without a null check, so callers rely on it being set.
		DynamicObject tradeType = (DynamicObject) getModel().getValue("tradetype");
		String number = tradeType.getString("number");
		return ProductTypeEnum.STRUCTDEPOSIT.getValue().equals(number);
	}

}
