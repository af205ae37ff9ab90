package kd.tmc.tm.business.service.builder.rate;

/**
 * The pay leg of a rate swap (plain fields; cash flows of the buy direction, paid).
 */
public class RateSwapsBuyCashFlowBuilder extends AbstractRateSwapsCashFlowBuilder {

    @Override
    protected boolean isPay() {
        return true;
    }
}
