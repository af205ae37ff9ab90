/*
 * Supplies the sell leg of a forex swap to the shared cash-flow form base: rows go to the
 * "sellcashflow" entry, a ForexSwapsSellCashFlowBuilder builds them, and getFilter keeps records
 * whose cfdirection is the sell direction value. Apart from the "_s" suffix, table, builder and
 * direction, it returns the same values as the buy-leg plugin, including both plugins in
 * allCashFlowPlugin.
 */
package kd.tmc.tm.formplugin.cashflow.swaps;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.tm.business.service.builder.ICashFlowBuilder;
import kd.tmc.tm.business.service.builder.swap.ForexSwapsSellCashFlowBuilder;
import kd.tmc.tm.formplugin.cashflow.AbstractCashFlowPlugin;

public class ForexSwapsSellCashFlowPlugin extends AbstractCashFlowPlugin implements ItemClickListener {

    @Override
    protected String getCashFlowTable() {
        return "sellcashflow";
    }

    @Override
    protected String getCashFlowTabName() {
        return "tabcashflow";
    }

    @Override
    protected ICashFlowBuilder getCashFlowBuilder() {
        return new ForexSwapsSellCashFlowBuilder();
    }

    @Override
    protected String getExtendPropName() {
        // The sell leg's suffix; the buy plugin returns an empty string here.
        return "_s";
    }

    @Override
    protected QFilter getFilter() {
        return new QFilter("cfdirection", "=", TradeDirectionEnum.sell.getValue());
    }

    @Override
    protected List<String> getPropToBuildCashFlow() {
        // The same fourteen trigger fields as the buy plugin, so a change to any of them concerns
        // both legs.
        List<String> propList = new ArrayList<>(20);
        propList.add("bizdate");
        propList.add("settledate");
        propList.add("settledate_far");
        propList.add("deliveryway");
        propList.add("adjustsettledate");
        propList.add("adjustsettledate_far");
        propList.add("fxquote");
        propList.add("amount");
        propList.add("sellamount");
        propList.add("buyamount_far");
        propList.add("sellamount_far");
        propList.add("spotrate");
        propList.add("forwrate");
        propList.add("tradedirect");
        return propList;
    }

    @Override
    protected List<String> allCashFlowPlugin() {
        // Uses the same buy-then-sell order as the buy class, so both plugins report the same
        // pair.
        List<String> allCashFlowPlugin = new ArrayList<>(2);
        allCashFlowPlugin.add(ForexSwapsBuyCashFlowPlugin.class.getName());
        allCashFlowPlugin.add(ForexSwapsSellCashFlowPlugin.class.getName());
        return allCashFlowPlugin;
    }
}
