package kd.tmc.tm.business.service.builder.swap;

import kd.tmc.fbp.common.enums.TradeDirectionEnum;

/**
 * The flows of a forex swap's sell currency (sellcurrency: sellamount near, sellamount_far far).
 */
public class ForexSwapsSellCashFlowBuilder extends AbstractForexSwapsCashFlowBuilder {

    @Override
    protected TradeDirectionEnum getDirection() {
        return TradeDirectionEnum.sell;
    }

    @Override
    protected String[] getFields() {
        return new String[]{"sellcurrency", "sellmarket", "sellamount", "sellamount_far"};
    }
}
