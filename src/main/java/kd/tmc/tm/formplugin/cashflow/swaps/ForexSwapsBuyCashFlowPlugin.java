/*
 * Supplies the buy leg of a forex swap to the shared cash-flow form base: rows go to the
 * "buycashflow" entry, a ForexSwapsBuyCashFlowBuilder builds them, and getFilter selects records
 * whose cfdirection is the buy direction value. The sell-leg plugin returns the same tab, the same
 * fourteen trigger fields and the same two-plugin list. It differs only in its table, builder,
 * direction and property suffix.
 */
package kd.tmc.tm.formplugin.cashflow.swaps;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.tm.business.service.builder.ICashFlowBuilder;
import kd.tmc.tm.business.service.builder.swap.ForexSwapsBuyCashFlowBuilder;
import kd.tmc.tm.formplugin.cashflow.AbstractCashFlowPlugin;

public class ForexSwapsBuyCashFlowPlugin extends AbstractCashFlowPlugin implements ItemClickListener {

    @Override
    protected String getCashFlowTable() {
        return "buycashflow";
    }

    @Override
    protected String getCashFlowTabName() {
        return "tabcashflow";
    }

    @Override
    protected ICashFlowBuilder getCashFlowBuilder() {
        return new ForexSwapsBuyCashFlowBuilder();
    }

    @Override
    protected String getExtendPropName() {
        // The buy leg uses an empty suffix, while the sell plugin returns "_s".
        return "";
    }

    @Override
    protected QFilter getFilter() {
        return new QFilter("cfdirection", "=", TradeDirectionEnum.buy.getValue());
    }

    @Override
    protected List<String> getPropToBuildCashFlow() {
        // These must match the sell plugin's list field for field, because both legs are built
        // from the same header values.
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
        // Names both leg plugins in the same order as the sell class, linking the buy and sell
        // cash-flow tables of one swap.
        List<String> allCashFlowPlugin = new ArrayList<>(2);
        allCashFlowPlugin.add(ForexSwapsBuyCashFlowPlugin.class.getName());
        allCashFlowPlugin.add(ForexSwapsSellCashFlowPlugin.class.getName());
        return allCashFlowPlugin;
    }
}
