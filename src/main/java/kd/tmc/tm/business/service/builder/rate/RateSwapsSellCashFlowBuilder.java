package kd.tmc.tm.business.service.builder.rate;

/**
 * The receive leg of a rate swap (rec-prefixed fields; cash flows of the sell direction, received).
 */
public class RateSwapsSellCashFlowBuilder extends AbstractRateSwapsCashFlowBuilder {

    @Override
    protected boolean isPay() {
        return false;
    }
}
