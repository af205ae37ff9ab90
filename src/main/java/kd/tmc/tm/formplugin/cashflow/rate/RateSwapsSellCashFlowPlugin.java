/*
 * Form plugin for the receive leg of a rate swap, mirroring the pay leg plugin but working on the
 * reccashflow grid and the rec-prefixed header fields. It keeps flows whose cfdirection is the
 * sell value, and its grid columns carry the "_s" suffix. Which header fields feed cash flow
 * building is chosen from the receive rate type, stub settings and payment type. After a
 * successful calculate operation the grid is refreshed. A non-empty reference date starts the base
 * class recalculation with recmarket and a pay flag of false.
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
import kd.tmc.tm.business.service.builder.rate.RateSwapsSellCashFlowBuilder;
import kd.tmc.tm.common.enums.QuotaFrequency;
import kd.tmc.tm.common.enums.RateSwapsPayTypeEnum;
import kd.tmc.tm.common.enums.RateTypeEnum;
import kd.tmc.tm.common.enums.SwapTypeEnum;
import kd.tmc.tm.common.helper.RateSwapHelper;

/**
 * @description: 利率互换卖方插件
 */
public class RateSwapsSellCashFlowPlugin extends AbstractRateSwapsCashFlowPlugin{

	@Override
	protected String getCashFlowTable() {
		return "reccashflow";
	}

	@Override
	protected String getCashFlowTabName() {
		return "tabcashflow";
	}

	@Override
	protected String getPrefixName() {
		return ResManager.loadKDString("收取方","RateSwapsSellCashFlowPlugin_0","tmc-tm-formplugin",new Object[0]);
	}
	
	@Override
	protected ICashFlowBuilder getCashFlowBuilder() {
		return new RateSwapsSellCashFlowBuilder();
	}

	@Override
	protected String getExtendPropName() {
		// The suffix is appended to column keys such as cfratefixindex, giving cfratefixindex_s,
		// so this leg's columns stay separate from the pay leg's in the same form.
		return "_s";
	}

	@Override
	protected QFilter getFilter() {
		return new QFilter("cfdirection", "=",TradeDirectionEnum.sell.getValue());
	}
	

	/**
	 * startdate, enddate, rateswaptype, pricerule and the principal exchange types are unprefixed
	 * because both legs share them; all other fields are read from their rec-prefixed copies.
	 */
	@Override
	protected List<String> getPropToBuildCashFlow() {
		List<String> list = new ArrayList<>(20);
		list.add("startdate");
		list.add("enddate");
		list.add("rateswaptype");
		list.add("recratetype");
		list.add("recstub");
		list.add("recamount");
		list.add("reccurrency");
		list.add("recpaytype");
		list.add("recbasis");
		list.add("pricerule");
		list.add("recvaluedate");
		list.add("recdateadjustmethod");
		list.add("recpaydatetype");
		list.add("recmarket");

		// The swap type is shared, so a currency swap adds the same principal exchange fields as
		// the pay leg.
		if(getModel().getValue("rateswaptype").equals(SwapTypeEnum.currency.getValue())){
			list.add("initpriextype");
			list.add("endpriextype");
		}

		// Worked example: with a fixed receive rate, recstub on and recstubtype "front", the list
		// gains recfixedrate and recfirstpaycopdate; any stub type other than "front" gives
		// recpenupaycopdate instead.
		if(getModel().getValue("recratetype").equals(RateTypeEnum.rate_fixed.getValue())) {
			list.add("recfixedrate");
			if((Boolean)getModel().getValue("recstub")){
				if(getModel().getValue("recstubtype").equals("front")){
					list.add("recfirstpaycopdate");
				}else {
					list.add("recpenupaycopdate");
				}
			}
		}
		if(getModel().getValue("recratetype").equals(RateTypeEnum.rate_float.getValue())) {
			list.add("recstub");
			list.add("recrefindex");//参考利率
			list.add("recrateresettype");//利率重置日类型
			list.add("recratequotafreq");//利率报价频率
			// For a float rate with a stub, the stub type and the matching reference rate for the
			// first or penultimate period are added as well.
			if((Boolean)getModel().getValue("recstub")){
				list.add("recstubtype");
				if(getModel().getValue("recstubtype").equals("front")){
					list.add("recfirstpaycopdate");
					list.add("recfirstreferrate");
				}else {
					list.add("recpenupaycopdate");
					list.add("recpenureferrate");
				}
			}
			// recrateresetfreq is added only when the receive quote frequency is Regular.
			if(QuotaFrequency.Regular.getValue().equals(getModel().getValue("recratequotafreq"))){
				list.add("recrateresetfreq");//利率重置频率
			}
		}
		// recpayfrequency is added only for staged payment.
		if(getModel().getValue("recpaytype").equals(RateSwapsPayTypeEnum.pay_stages.getValue())){
			list.add("recpayfrequency");//付款频率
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
		// The same four shared fields return false here as on the pay leg, so both legs treat
		// shared fields alike.
		return !list.contains(prop);
	}

	@Override
	protected List<String> allCashFlowPlugin() {
		// The list holds the same two plugin names, in the same order, as on the pay leg.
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
		String rateType  = (String) this.getModel().getValue("recratetype");
		// The rate type is read from recratetype, but the reset flag is the shared reset field, so
		// a single reset box controls the columns of both legs.
		boolean isShow = (RateTypeEnum.rate_float.getValue().equals(rateType) && (Boolean)getModel().getValue("reset"));
		this.getView().setVisible(isShow,new String[]{
			"cfratefixindex" + getExtendPropName(),
			"cfreferindexfreq" + getExtendPropName(),
			"cfresetfreq" + getExtendPropName(),
			"cfmarginamt" + getExtendPropName()
		});
	}

	@Override
	protected void callbackData(String op, IPageCache cache) {
		if ("submit".equals(op)){
			// The false third argument marks the receive leg to RateSwapHelper; the other
			// arguments match the pay leg's call.
			RateSwapHelper.calFirstComfirmDate(this.getModel(),this.getView(),false,false,false,this.getPrefixName(),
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
			// The reference date is shared by both legs, so a non-empty change recalculates this
			// leg's rows with its own market and direction.
			if (EmptyUtil.isEmpty(referdate)){
				break;
			}
			this.referdateChanged_Swap();
			break;
		}
	}

	@Override
	protected Long getMarket() {
		// The receive leg's market comes from recmarket, so its discount factors can come from a
		// different curve than the pay leg's.
		return ((DynamicObject) this.getModel().getValue("recmarket")).getLong("id");
	}

	@Override
	protected Boolean ispay() {
		return Boolean.FALSE;
	}
}
