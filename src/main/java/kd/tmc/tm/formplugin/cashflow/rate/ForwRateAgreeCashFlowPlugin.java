/*
 * Form plugin for the cash flows of a forward rate agreement, working on the cashflow grid with a
 * ForwRateAgreeCashFlowBuiler. It creates cash flows only for a non-zero amount. After a
 * successful calculate operation it refreshes the grid and copies values from the first two rows
 * back to the header.
 */
package kd.tmc.tm.formplugin.cashflow.rate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.business.service.builder.ICashFlowBuilder;
import kd.tmc.tm.business.service.builder.rate.ForwRateAgreeCashFlowBuiler;
import kd.tmc.tm.formplugin.cashflow.AbstractCashFlowPlugin;

/**
 * @description: 远期利率协议 <tm_cashflow>表单插件。
 */
public class ForwRateAgreeCashFlowPlugin extends AbstractCashFlowPlugin {

	@Override
	protected String getCashFlowTable() {
		return "cashflow";
	}

	@Override
	protected String getCashFlowTabName() {
		return "tabcashflow";
	}

	@Override
	protected ICashFlowBuilder getCashFlowBuilder() {
		return new ForwRateAgreeCashFlowBuiler();
	}

	@Override
	protected String getExtendPropName() {
		return "";
	}

	@Override
	protected List<String> allCashFlowPlugin() {
		return null;
	}

	@Override
	protected List<String> getPropToBuildCashFlow() {
		// A fixed list of nine header fields, unlike the swap plugins, whose lists depend on other
		// field values.
		List<String> propList = new ArrayList<>(10);
		propList.add("amount");
		propList.add("referindex");
		propList.add("pricerule");
		propList.add("adjustsettledate");
		propList.add("adjustenddate");
		propList.add("market");
		propList.add("contractrate");
		propList.add("basis");
		propList.add("payrule");
		return propList;
	}

	@Override
	protected boolean isCreateCashFlow() {
		// A zero amount means no cash flow; for example 0.00 compares equal to zero, so false is
		// returned.
		return getModel().getDataEntity().getBigDecimal("amount").compareTo(BigDecimal.ZERO) != 0;
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		if(StringUtils.equals("calculate", formOperate.getOperateKey())){
			if(args.getOperationResult() != null && args.getOperationResult().isSuccess()){
				bizCallCashFlowFresh();
				DynamicObjectCollection cashFlowList = getModel().getEntryEntity(getCashFlowTable());
				// Row order matters here: the second row's cfuserate becomes fraprice and the
				// first row's cfpv becomes pv, so at least two rows are assumed.
				if(EmptyUtil.isNoEmpty(cashFlowList)){
					//第二期现金流 实际计息利率 赋值给 远期利率
					getModel().setValue("fraprice", cashFlowList.get(1).get("cfuserate"));
					//第一期现金流 净现值 赋值给 预期现值
					getModel().setValue("pv", cashFlowList.get(0).get("cfpv"));
				}
			}
		}
	}
}
