/*
 * Form plugin for the pay leg of a rate swap, working on the paycashflow grid and the unsuffixed
 * header fields. It keeps flows whose cfdirection is the buy value. Which header fields feed cash
 * flow building is chosen from the swap type, rate type, stub settings and payment type. After a
 * successful calculate operation the grid is refreshed. A non-empty reference date starts the base
 * class recalculation with this leg's market and a pay flag of true.
 */
package kd.tmc.tm.formplugin.cashflow.rate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.business.service.builder.ICashFlowBuilder;
import kd.tmc.tm.business.service.builder.rate.RateSwapsBuyCashFlowBuilder;
import kd.tmc.tm.common.enums.QuotaFrequency;
import kd.tmc.tm.common.enums.RateSwapsPayTypeEnum;
import kd.tmc.tm.common.enums.RateTypeEnum;
import kd.tmc.tm.common.enums.SwapTypeEnum;
import kd.tmc.tm.common.helper.RateSwapHelper;

/**
 * @description: 利率互换买方 <tm_cashflow>表单插件。
 */
 public class RateSwapsBuyCashFlowPlugin extends AbstractRateSwapsCashFlowPlugin{

	@Override
	protected String getCashFlowTable() {
		return "paycashflow";
	}

	@Override
	protected String getCashFlowTabName() {
		return "tabcashflow";
	}

	@Override
	protected ICashFlowBuilder getCashFlowBuilder() {
		return new RateSwapsBuyCashFlowBuilder();
	}

	@Override
	protected String getPrefixName() {
		return ResManager.loadKDString("支付方","RateSwapsBuyCashFlowPlugin_0","tmc-tm-formplugin",new Object[0]);
	}

	@Override
	protected String getExtendPropName() {
		// An empty suffix means this leg's grid columns use their plain keys, while the receive
		// leg appends "_s".
		return "";
	}

	@Override
	protected QFilter getFilter() {
		return new QFilter("cfdirection", "=",TradeDirectionEnum.buy.getValue());
	}
	

	@Override
	protected List<String> getPropToBuildCashFlow() {
		List<String> list = new ArrayList<>(20);
		list.add("startdate");
		list.add("enddate");
		list.add("rateswaptype");
		list.add("ratetype");
		list.add("stub");
		list.add("amount");
		list.add("currency");
		list.add("paytype");
		list.add("basis");
		list.add("pricerule");
		list.add("valuedate");
		list.add("dateadjustmethod");
		list.add("paydatetype");
		list.add("market");
		// Only a currency swap adds the initial and final principal exchange types.
		if(getModel().getValue("rateswaptype").equals(SwapTypeEnum.currency.getValue())){
			list.add("initpriextype");
			list.add("endpriextype");
		}
		if(getModel().getValue("ratetype").equals(RateTypeEnum.rate_fixed.getValue())) {
			list.add("fixedrate");
			// For a fixed rate with a stub, stubtype "front" adds the first payment date; any
			// other value adds the penultimate one.
			if((Boolean)getModel().getValue("stub")){
				if(getModel().getValue("stubtype").equals("front")){
					list.add("firstpaycopdate");
				}else {
					list.add("penupaycopdate");
				}
			}
		}
		// Worked example: with a float rate, stub on, stubtype "back", quote frequency Regular and
		// staged payment, the list also gains refindex, rateresettype, ratequotafreq, stubtype,
		// penupaycopdate, penureferrate, rateresetfreq and payfrequency.
		if(getModel().getValue("ratetype").equals(RateTypeEnum.rate_float.getValue())) {
			list.add("stub");
			list.add("refindex");
			list.add("rateresettype");//利率重置日类型
			list.add("ratequotafreq");//利率报价频率
			// stubtype itself is added only for a float rate, not for a fixed one.
			if((Boolean)getModel().getValue("stub")){
				list.add("stubtype");
				if(getModel().getValue("stubtype").equals("front")){
					list.add("firstpaycopdate");
					list.add("firstreferrate");
				}else {
					list.add("penupaycopdate");
					list.add("penureferrate");
				}
			}
			// The reset frequency is needed only when the quote frequency is Regular.
			if(QuotaFrequency.Regular.getValue().equals(getModel().getValue("ratequotafreq"))){
				list.add("rateresetfreq");//利率重置频率
			}
		}
		if(getModel().getValue("paytype").equals(RateSwapsPayTypeEnum.pay_stages.getValue())){
			list.add("payfrequency");//付款频率
		}
		return list;
	}
	
	@Override
	protected boolean hasPrefixName(String prop) {
		List<String> list = new ArrayList<>(4);
		list.add("startdate");
		list.add("enddate");
		list.add("rateswaptype");
		list.add("pricerule");
		// The four listed fields are shared by both legs, so they return false; any other field,
		// for example amount, returns true.
		return !list.contains(prop);
	}

	@Override
	protected List<String> allCashFlowPlugin() {
		// Both leg plugin names are listed so RateSwapHelper can be given the whole set on submit.
		List<String> allCashFlowPlugin = new ArrayList<>();
		allCashFlowPlugin.add(RateSwapsBuyCashFlowPlugin.class.getName());
		allCashFlowPlugin.add(RateSwapsSellCashFlowPlugin.class.getName());
		return allCashFlowPlugin;
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		if(StringUtils.equals("calculate", formOperate.getOperateKey())){
			if(args.getOperationResult() != null && args.getOperationResult().isSuccess()){
				bizCallCashFlowFresh();
			}
		}
	}
	
	@Override
	protected void visableResetColumns() {
		super.visableResetColumns();
		String rateType  = (String) this.getModel().getValue("ratetype");
		// The reset columns show only for a float rate with reset checked; a fixed rate hides them
		// whatever reset holds.
		boolean isShow = (RateTypeEnum.rate_float.getValue().equals(rateType) && (Boolean)getModel().getValue("reset"));
		this.getView().setVisible(isShow,new String[]{"cfratefixindex","cfreferindexfreq","cfresetfreq","cfmarginamt"});
	}

	@Override
	protected void callbackData(String op, IPageCache cache) {
		// Only the submit callback acts; the true third argument marks the pay leg, where the
		// receive plugin passes false.
		if ("submit".equals(op)){
			RateSwapHelper.calFirstComfirmDate(this.getModel(),this.getView(),true,false,false,this.getPrefixName(),
					cache,this.allCashFlowPlugin(),this.getClass().getName());
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		switch (propName) {
			case "referdate":
				Date referdate = (Date) this.getModel().getValue("referdate");
				// A cleared reference date leaves the rows as they are, because there is no date
				// to discount from.
				if (EmptyUtil.isEmpty(referdate)){
					break;
				}
				this.referdateChanged_Swap();
				break;
		}
	}

	@Override
	protected Long getMarket() {
		return ((DynamicObject) this.getModel().getValue("market")).getLong("id");
	}

	@Override
	protected Boolean ispay() {
		return Boolean.TRUE;
	}
}
