// Replacement of the outside shared library kd.tmc.fbp: what a price rule gives for a valuation: one
// yield curve per market asked, in the order asked.
package kd.tmc.fbp.common.bean.tc;

public class PriceRuleInfo {

    private final YieldCurveInfo[] yieldCurve;

    public PriceRuleInfo(YieldCurveInfo[] yieldCurve) {
        this.yieldCurve = yieldCurve;
    }

    public YieldCurveInfo[] getYieldCurve() {
        return yieldCurve;
    }
}
