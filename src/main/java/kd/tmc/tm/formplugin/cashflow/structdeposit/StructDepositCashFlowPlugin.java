/*
 * Supplies the structured-deposit settings to the shared cash-flow form base: rows go to the
 * "cashflow" entry on the "tabcashflow" tab, a StructDepositCashFlowBuilder builds them, and the
 * header fields in getPropToBuildCashFlow feed the build. Before a build, isCreateCashFlow checks
 * every "zone" row. It gathers the display name of each missing bwsymbol, rate or required pricey
 * value, shows them all in one tip and then returns false, so no cash flow is created until the
 * zones are complete.
 */
package kd.tmc.tm.formplugin.cashflow.structdeposit;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.ItemClickListener;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.business.service.builder.ICashFlowBuilder;
import kd.tmc.tm.business.service.builder.structdeposit.StructDepositCashFlowBuilder;
import kd.tmc.tm.common.resource.TeBizResource;
import kd.tmc.tm.formplugin.cashflow.AbstractCashFlowPlugin;

public class StructDepositCashFlowPlugin extends AbstractCashFlowPlugin implements ItemClickListener {
	protected boolean isSaveCashFlowTable() {
		return true;
	}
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
		return new StructDepositCashFlowBuilder();
	}

	@Override
	protected List<String> getPropToBuildCashFlow() {
		List<String> props = new ArrayList<String>();
		props.add("currency");
		props.add("bizdate");
		props.add("intdate");
		props.add("settledate");
		props.add("adjustsettledate");
		props.add("market");
		props.add("pricerule");
		props.add("structtype");
		props.add("dateadjustmethod");
		props.add("basis");
		props.add("hookmark");
		props.add("obstacle");
		props.add("markprice");
		props.add("firstobsdate");
		return props;
	}

	/**
	 * Keeps lastobsdate and daytype in a separate list from getPropToBuildCashFlow. Neither field
	 * appears in the build list above.
	 */
	protected List<String> propJustChangeEffect(){
		List<String> propList = new ArrayList<>();
		propList.add("lastobsdate");
		propList.add("daytype");
		return propList;
	}

	@Override
	protected boolean isCreateCashFlow() {
		// Collects missing fields across all rows rather than stopping at the first one. A name is
		// appended once per row that lacks it, so two rows without a rate list the rate name
		// twice.
		boolean isCreateCashFlow = true;
		StringBuilder propTip = new StringBuilder();
		DynamicObjectCollection colls = this.getModel().getEntryEntity("zone");
		for (DynamicObject zone : colls) {
			if(EmptyUtil.isEmpty(zone.getDynamicObject("bwsymbol"))) {
				String propName = this.getModel().getProperty("bwsymbol").getDisplayName().getLocaleValue();
				propTip.append(propName).append(" ; ");
			}
			if(EmptyUtil.isEmpty(zone.getBigDecimal("rate"))) {
				String propName = this.getModel().getProperty("rate").getDisplayName().getLocaleValue();
				propTip.append(propName).append(" ; ");
			}
			// The row whose seq equals the row count is exempt from pricey. If seq runs from 1 to
			// n, this is the last zone: with 3 zones, rows 1 and 2 need pricey and row 3 does not.
			if(zone.getInt("seq") != colls.size() && EmptyUtil.isEmpty(zone.getBigDecimal("pricey") )) {
				String propName = this.getModel().getProperty("pricey").getDisplayName().getLocaleValue();
				propTip.append(propName).append(" ; ");
			}
		}
		// The substring drops the last two characters, the "; " of the final " ; " separator. For
		// example, "Rate ; " becomes "Rate " before it is passed to the tip text.
		if (propTip.length() > 0) {
			isCreateCashFlow = false;
			this.getView().showTipNotification(
					TeBizResource.propToBuildCashflowIsNull(propTip.toString().substring(0,propTip.toString().length()-2)));
		}
		return isCreateCashFlow;
	}

	@Override
	protected List<String> allCashFlowPlugin() {
		List<String> allCashFlowPlugin = new ArrayList<>();
		// Lists only this class, because a structured deposit has a single cash-flow entry.
		allCashFlowPlugin.add(StructDepositCashFlowPlugin.class.getName());
		return allCashFlowPlugin;
	}
}
