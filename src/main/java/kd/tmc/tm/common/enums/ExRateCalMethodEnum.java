package kd.tmc.tm.common.enums;

/**
 * How the rate of an early delivery, a maturity change or a deferral of a forward is worked out: from the
 * source rate and the forward or swap points, or as a market rate.
 */
public enum ExRateCalMethodEnum {
    SrcMinusFwdPips("原汇率-远期点"), Rate("即期汇率"), SrcMinusSwapPips("原汇率-掉期点"),
    RatePlusFwdPips("即期汇率+远期点"), SrcPlusSwapPips("原汇率+掉期点");

    private final String name;

    ExRateCalMethodEnum(String name) {
        this.name = name;
    }

    public String getValue() {
        return name();
    }

    public String getName() {
        return name;
    }
}
