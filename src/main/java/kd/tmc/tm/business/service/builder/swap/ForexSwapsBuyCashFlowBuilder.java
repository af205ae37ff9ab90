package kd.tmc.tm.business.service.builder.swap;

import kd.tmc.fbp.common.enums.TradeDirectionEnum;

/**
 * The flows of a forex swap's buy currency (currency: amount near, buyamount_far far).
 */
public class ForexSwapsBuyCashFlowBuilder extends AbstractForexSwapsCashFlowBuilder {

    @Override
    protected TradeDirectionEnum getDirection() {
        return TradeDirectionEnum.buy;
    }

    @Override
    protected String[] getFields() {
        return new String[]{"currency", "buymarket", "amount", "buyamount_far"};
    }
}
